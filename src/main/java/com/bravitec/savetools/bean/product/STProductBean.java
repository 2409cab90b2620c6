/*
 * Product bean with getters only, so the code shown never changes its id, name, description,
 * current and original prices or promotion text.
 */
package com.bravitec.savetools.bean.product;

/**
 * A product on sale; prices are in fen, as strings ("990" is 9.9 yuan).
 */
public class STProductBean {
    private String prodId;
    private String prodName;
    private String prodDesc;
    private String price;
    /**
     * Also a fen string like price, e.g. "1990" beside a price of "990".
     */
    private String originalPrice;
    private String promotion;

    public String getProdId() {
        return prodId;
    }

    public String getProdName() {
        return prodName;
    }

    public String getProdDesc() {
        return prodDesc;
    }

    public String getPrice() {
        return price;
    }

    public String getOriginalPrice() {
        return originalPrice;
    }

    public String getPromotion() {
        return promotion;
    }
}
