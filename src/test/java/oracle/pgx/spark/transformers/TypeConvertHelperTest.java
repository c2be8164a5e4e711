/*
 * Checks that TypeConvertHelper maps each PGX property type and id type to the matching Spark data
 * type and Java class in both directions, and that types outside those sets throw
 * UnsupportedOperationException.
 */
package oracle.pgx.spark.transformers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;

import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.DataTypes;
import org.junit.Test;

public class TypeConvertHelperTest {
  /**
   * Indexed by PropertyType ordinal, so the entries follow the enum's order from BOOLEAN to DATE;
   * an enum constant with no entry here fails with an index out of bounds.
   */
  private static final DataType[] SPARK_TYPES = {DataTypes.BooleanType, DataTypes.IntegerType, DataTypes.LongType,
      DataTypes.FloatType, DataTypes.DoubleType, DataTypes.StringType, DataTypes.DateType};
  /**
   * Mixes primitive and boxed classes, such as boolean.class beside Integer.class, so both forms
   * are expected to map to a property type.
   */
  private static final Class<?>[] CLASSES = {boolean.class, Integer.class, long.class, Float.class, double.class,
      String.class, Date.class};

  @Test
  public void propertyTypesBothWays() {
    for (PropertyType type : PropertyType.values()) {
      DataType sparkType = SPARK_TYPES[type.ordinal()];
      assertEquals(type, TypeConvertHelper.sparkDataTypeToPgxPropertyType(sparkType));
      // The reverse mapping is checked with isInstance, so it must give a type that the Spark
      // singleton belongs to, for INTEGER one that DataTypes.IntegerType is an instance of.
      assertTrue(TypeConvertHelper.pgxPropertyTypeToSparkDataType(type).isInstance(sparkType));
      assertEquals(type, TypeConvertHelper.classTypeToPgxPropertyType(CLASSES[type.ordinal()]));
    }
  }

  @Test
  public void idTypesBothWays() {
    DataType[] sparkTypes = {DataTypes.IntegerType, DataTypes.LongType, DataTypes.StringType};
    Class<?>[] classes = {int.class, Long.class, String.class};
    for (IdType type : IdType.values()) {
      assertEquals(type, TypeConvertHelper.sparkDataTypeToPgxIdType(sparkTypes[type.ordinal()]));
      assertTrue(TypeConvertHelper.pgxIdTypeToSparkDataType(type).isInstance(sparkTypes[type.ordinal()]));
      assertEquals(type, TypeConvertHelper.classTypeToPgxIdType(classes[type.ordinal()]));
    }
  }

  @Test
  public void unsupportedTypes() {
    assertThrows(UnsupportedOperationException.class, () -> TypeConvertHelper.sparkDataTypeToPgxPropertyType(DataTypes.BinaryType));
    assertThrows(UnsupportedOperationException.class, () -> TypeConvertHelper.classTypeToPgxPropertyType(Object.class));
    // Double and Date are valid property types, so these two lines check that the id mapping
    // accepts fewer types than the property mapping.
    assertThrows(UnsupportedOperationException.class, () -> TypeConvertHelper.sparkDataTypeToPgxIdType(DataTypes.DoubleType));
    assertThrows(UnsupportedOperationException.class, () -> TypeConvertHelper.classTypeToPgxIdType(Date.class));
  }
}
