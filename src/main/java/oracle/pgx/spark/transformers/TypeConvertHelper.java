/*
 * Converts between Spark SQL data types, Java classes and PGX property and id types. The property
 * mappings cover boolean, integer, long, float, double, string and date. The id mappings cover
 * only integer, long and string. Every method throws UnsupportedOperationException for any other
 * input. The reverse mappings return Spark DataType classes rather than instances, so callers must
 * obtain the instance themselves.
 */
package oracle.pgx.spark.transformers;

import java.util.Date;

import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;

import org.apache.spark.sql.types.BooleanType;
import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.DateType;
import org.apache.spark.sql.types.DoubleType;
import org.apache.spark.sql.types.FloatType;
import org.apache.spark.sql.types.IntegerType;
import org.apache.spark.sql.types.LongType;
import org.apache.spark.sql.types.StringType;

public class TypeConvertHelper {
    public static PropertyType sparkDataTypeToPgxPropertyType(DataType dataType) {
        // Matching uses instanceof on the DataType object; a null argument matches no branch and
        // fails in the else when simpleString is called.
        if (dataType instanceof BooleanType) return PropertyType.BOOLEAN;
        else if (dataType instanceof IntegerType) return PropertyType.INTEGER;
        else if (dataType instanceof LongType) return PropertyType.LONG;
        else if (dataType instanceof FloatType) return PropertyType.FLOAT;
        else if (dataType instanceof DoubleType) return PropertyType.DOUBLE;
        else if (dataType instanceof StringType) return PropertyType.STRING;
        else if (dataType instanceof DateType) return PropertyType.DATE;
        else {
            throw new UnsupportedOperationException("UNSUPPORTED_PROPERTY_TYPE: " + dataType.simpleString());
        }
    }

    public static <T> PropertyType classTypeToPgxPropertyType(Class<T> dataType) {
        // Boxed and primitive forms map alike, e.g. both Integer.class and int.class give INTEGER.
        // String and Date have no primitive form, and equals is exact, so a Date subclass such as
        // java.sql.Date is not matched.
        if (dataType.equals(Boolean.class) ||
            dataType.equals(Boolean.TYPE)) return PropertyType.BOOLEAN;
        else if (dataType.equals(Integer.class) ||
                 dataType.equals(Integer.TYPE)) return PropertyType.INTEGER;
        else if (dataType.equals(Long.class) ||
                 dataType.equals(Long.TYPE)) return PropertyType.LONG;
        else if (dataType.equals(Float.class) ||
                 dataType.equals(Float.TYPE)) return PropertyType.FLOAT;
        else if (dataType.equals(Double.class) ||
                 dataType.equals(Double.TYPE)) return PropertyType.DOUBLE;
        else if (dataType.equals(String.class)) return PropertyType.STRING;
        else if (dataType.equals(Date.class)) return PropertyType.DATE;
        else {
            throw new UnsupportedOperationException("UNSUPPORTED_PROPERTY_TYPE: " + dataType.getName());
        }
    }

    /**
     * Narrower than the property mapping: boolean, float, double and date types are rejected as
     * ids, with the same error label as the property case.
     */
    public static IdType sparkDataTypeToPgxIdType(DataType dataType) {
        if (dataType instanceof IntegerType) return IdType.INTEGER;
        else if (dataType instanceof LongType) return IdType.LONG;
        else if (dataType instanceof StringType) return IdType.STRING;
        else {
            throw new UnsupportedOperationException("UNSUPPORTED_PROPERTY_TYPE: " + dataType.simpleString());
        }
    }

    /**
     * Same id set as above on Java classes, e.g. Long.TYPE gives LONG while short.class or
     * Double.class throws.
     */
    public static <T> IdType classTypeToPgxIdType(Class<T> dataType) {
        if (dataType.equals(Integer.class) ||
                dataType.equals(Integer.TYPE)) return IdType.INTEGER;
        else if (dataType.equals(Long.class) ||
                dataType.equals(Long.TYPE)) return IdType.LONG;
        else if (dataType.equals(String.class)) return IdType.STRING;
        else {
            throw new UnsupportedOperationException("UNSUPPORTED_PROPERTY_TYPE: " + dataType.getName());
        }
    }

    /**
     * Inverse of sparkDataTypeToPgxPropertyType over the same seven types; a null propType throws
     * NullPointerException from the switch itself.
     */
    public static Class<? extends DataType> pgxPropertyTypeToSparkDataType(PropertyType propType) {
        switch (propType) {
            case BOOLEAN: return BooleanType.class;
            case INTEGER: return IntegerType.class;
            case LONG: return LongType.class;
            case FLOAT: return FloatType.class;
            case DOUBLE: return DoubleType.class;
            case STRING: return StringType.class;
            case DATE: return DateType.class;
            default: throw new UnsupportedOperationException("UNSUPPORTED_PROPERTY_TYPE: " + propType);
        }
    }

    /**
     * Inverse of sparkDataTypeToPgxIdType; any other id type throws, with a different message
     * label from the property methods.
     */
    public static Class<? extends DataType> pgxIdTypeToSparkDataType(IdType type) {
        switch (type) {
            case INTEGER: return IntegerType.class;
            case LONG: return LongType.class;
            case STRING: return StringType.class;
            default: throw new UnsupportedOperationException("UNEXPECTED_TYPE: " + type);
        }
    }
}
