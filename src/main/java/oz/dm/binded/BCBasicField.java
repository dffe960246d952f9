package oz.dm.binded;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;

/**
 * Field description of a binded data set, as carried in the stream: format type (1 data,
 * 2 calculated), field type, name, parameter flag, then the expression of a calculated field.
 */
public final class BCBasicField {

  /**
   * Format types, written first in the stream; only CALC_FIELD carries an expression after the
   * parameter flag.
   */
  public static final int DATA_FIELD = 1;
  public static final int CALC_FIELD = 2;

  private int type;
  private int fieldType;
  private String fieldName;
  private boolean isParameter;
  private String expression;

  /**
   * Instances come only from read.
   */
  private BCBasicField() {
  }

  public static BCBasicField read(OZDataInputStream cp_in) throws IOException {
    BCBasicField f = new BCBasicField();
    f.type = cp_in.readInt();
    f.fieldType = cp_in.readInt();
    f.fieldName = cp_in.readUTF2();
    f.isParameter = cp_in.readBoolean();
    // A data field's expression stays null. send writes the expression under the same test, so the
    // two must change together.
    if (f.type == CALC_FIELD) {
      f.expression = cp_in.readUTF2();
    }
    return f;
  }

  public void send(OZDataOutputStream cp_out) throws IOException {
    cp_out.writeInt(type);
    cp_out.writeInt(fieldType);
    cp_out.writeUTF2(fieldName);
    cp_out.writeBoolean(isParameter);
    if (type == CALC_FIELD) {
      cp_out.writeUTF2(expression);
    }
  }

  public int getType() {
    return type;
  }

  public int getFieldType() {
    return fieldType;
  }

  public String getFieldName() {
    return fieldName;
  }

  /** Expression of a calculated field, null for a data field. */
  public String getExpression() {
    return expression;
  }
}
