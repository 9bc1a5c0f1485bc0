package app.providers;

/**
 * A provider the registration screen can register a new user with: its product number, brand,
 * product and label.
 */
public class ProviderDefinition {
    private final int wxxProduct;
    private final int brand;
    private final int product;
    private final String label;

    /**
     * All four values are fixed here; none is checked or range-limited.
     */
    public ProviderDefinition(int wxxProduct, int brand, int product, String label) {
        this.wxxProduct = wxxProduct;
        this.brand = brand;
        this.product = product;
        this.label = label;
    }

    public int getWxxProduct() {
        return wxxProduct;
    }

    public int getBrand() {
        return brand;
    }

    public int getProduct() {
        return product;
    }

    public String getLabel() {
        return label;
    }
}
