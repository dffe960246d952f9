package oz.dm.meta.xmldtd;

/** Makes the grammar reader of a kind: 1 a DTD, 2 an XML schema. */
public class DOCFactory {

  public static DOC GetInstance(int type) {
    switch (type) {
    case 1:
      return new DOCDTD();
    case 2:
      return new DOCSchema();
    default:
      // Any other type fails at once instead of giving null.
      throw new IllegalArgumentException("unknown grammar type: " + type);
    }
  }
}
