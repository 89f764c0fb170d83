/*
 * Pairs a product SKU with a flag saying whether it is managed.
 */
package slide.photoMaker;

class InAppProduct
{
    String Sku;
    boolean IsManaged;
    
    public InAppProduct(String sku_, boolean isManaged_)
    {
        Sku = sku_;
        IsManaged = isManaged_;
    }
}
