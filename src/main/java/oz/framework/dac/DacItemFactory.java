package oz.framework.dac;

public class DacItemFactory
{

   /**
    * Creates a query builder for the specified type.  
    * 
    * @param aType one of defined types
    * @return AbstractQueryBuilder (never null)
    */
   
   public static AbstractQueryBuilder create(int aType){
      
      // Type 1 yields a TemplateDACBinder and every other value, including negatives, falls back
      // to LiteralQueryBuilder, so the result is never null.
      switch(aType){
         case 1 : return new TemplateDACBinder();
      default:
         return new LiteralQueryBuilder();
      }
   }
}
