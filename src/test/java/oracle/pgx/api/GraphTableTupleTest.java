/*
 * Checks the scheme built from beans and its JSON round trip, then vertex and edge tuples: parsing
 * from text columns and both id wire forms, the untagged DataOutput form that needs the scheme and
 * the tagged ByteBuffer form that doesn't.
 */
package oracle.pgx.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.instrument.IllegalClassFormatException;
import java.nio.ByteBuffer;

import oracle.pgx.api.exceptions.PgxSparkRuntimeException;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;

import org.junit.Test;

/**
 * The table scheme and the tuples' id and column forms.
 */
public class GraphTableTupleTest {

  /**
   * Bean whose source and destination ids have different types, which extractScheme is expected to
   * reject.
   */
  static class MixedIds {
    public Integer getSrcId() {
      return 0;
    }

    public Long getDstId() {
      return 0L;
    }
  }

  @Test
  public void schemeFromBeanAndJson() throws Exception {
    GraphTableScheme scheme = GraphTableScheme.extractScheme(PgxSparkContextTest.Knows.class);
    assertEquals(GraphTableScheme.Type.EDGE_TABLE, scheme.getTableType());
    assertEquals(IdType.INTEGER, scheme.getVertexIdType());
    assertTrue(scheme.getHasLabel());
    assertEquals("since", scheme.getPropertySchemes().get(0).getName());
    assertEquals(PropertyType.LONG, scheme.getPropertySchemes().get(0).getType());
    assertEquals(1, scheme.getNumProps());
    assertEquals(4, scheme.getNumCols());

    // Rebuilding from toString shows the scheme's string form is the JSON that fromJson reads, as
    // PgxConnection relies on.
    GraphTableScheme back = GraphTableScheme.fromJson(scheme.toString());
    assertEquals(scheme.toString(), back.toString());
    assertEquals(PropertyType.LONG, back.getPropertySchemes().get(0).getType());

    assertEquals(3, GraphTableScheme.extractScheme(PgxSparkContextTest.Person.class).getNumCols());
    assertThrows(NoSuchMethodException.class, () -> GraphTableScheme.extractScheme(String.class));
    assertThrows(IllegalClassFormatException.class, () -> GraphTableScheme.extractScheme(MixedIds.class));
  }

  @Test
  public void vertexForms() throws Exception {
    GraphTableScheme scheme = new GraphTableScheme(GraphTableScheme.Type.VERTEX_TABLE, IdType.STRING)
        .addPropertyScheme("age", PropertyType.INTEGER).addPropertyScheme("born", PropertyType.DATE);
    scheme.setHasLabel(true);
    GraphVertexTableTuple vertex = new GraphVertexTableTuple();
    // Split gives " v1 ", " person ", "42" and "2000-01-31"; set trims each, so the id is v1, 42
    // becomes an Integer and the date goes through java.sql.Date.valueOf.
    vertex.set(" v1 , person ,42,2000-01-31".split(","), scheme);
    assertEquals("v1", vertex.getId());
    assertEquals("person", vertex.getLabel());
    assertEquals("[42, 2000-01-31]", vertex.getProperties().toString());

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    vertex.writeIds(new DataOutputStream(bytes));
    GraphVertexTableTuple read = new GraphVertexTableTuple();
    // The DataOutput form has no type tag, so the STRING id type must come from the scheme.
    read.readIds(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), scheme);
    assertEquals("v1", read.getId());

    ByteBuffer buffer = ByteBuffer.allocate(64);
    vertex.setId(7L);
    vertex.writeIds(buffer);
    // flip sets the limit to the bytes written and the position to 0, so the read starts at the
    // tag.
    buffer.flip();
    // The tag says LONG, so the id comes back as 7L although the scheme's id type is STRING.
    read.readIds(buffer);
    assertEquals(7L, read.getId());
  }

  @Test
  public void edgeForms() throws Exception {
    GraphTableScheme scheme = new GraphTableScheme(GraphTableScheme.Type.EDGE_TABLE, IdType.LONG)
        .addPropertyScheme("weight", PropertyType.DOUBLE);
    // With the key loaded, the columns are key 5, source 1, destination 2, then weight 0.5.
    scheme.setLoadKey(true);
    GraphEdgeTableTuple edge = new GraphEdgeTableTuple();
    edge.set("5,1,2,0.5".split(","), scheme);
    // setIds returns 3, the index of the first column after key, source and destination.
    assertEquals(3, edge.setIds("5,1,2".split(","), scheme));
    assertEquals("5:1>2[0.5]", edge.getKey() + ":" + edge.getSrcId() + ">" + edge.getDstId() + edge.getProperties());

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    edge.writeIds(new DataOutputStream(bytes));
    GraphEdgeTableTuple read = new GraphEdgeTableTuple();
    read.readIds(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), scheme);
    assertEquals("5:1>2", read.getKey() + ":" + read.getSrcId() + ">" + read.getDstId());

    ByteBuffer buffer = ByteBuffer.allocate(64);
    // A non-ASCII destination checks that string ids survive the ByteBuffer form.
    edge.setId("a", "\u00e9b");
    edge.writeIds(buffer);
    buffer.flip();
    read.readIds(buffer);
    assertEquals("5:a>\u00e9b", read.getKey() + ":" + read.getSrcId() + ">" + read.getDstId());

    // A Long source with an Integer destination is expected to be refused on write.
    edge.setId(1L, 2);
    assertThrows(PgxSparkRuntimeException.class, () -> edge.writeIds(new DataOutputStream(bytes)));
  }
}
