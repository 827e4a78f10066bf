/*
 * Holds the result of validating a coupon: the validity flag and code, the pack, the child count,
 * amounts before and after discount and tax, and a discount SKU and pack. It implements
 * Serializable, and every field is a primitive or a String, so whole instances can go through Java
 * serialization.
 */
package com.evvalor.playablo.data;

import java.io.Serializable;

public class ValidateCouponCodeData implements Serializable
{
    /**
     * The validity flag is a String, not a boolean, so callers must compare its text.
     */
    private String is_valid;
    private String coupon_code;
    private int pack_id;
    private float total_amount;
    private int child_count;
    private float discount_amount;
    private float amount_tobe_paid;
    private String discountSku;
    private int discountPackId;
    private float amount_tobe_paidAfterTax;
    private float tax_price;

    /**
     * Leaves every string null and every number 0, for callers that fill nothing or use only the
     * two setters.
     */
    public ValidateCouponCodeData()
    {

    }

    public ValidateCouponCodeData(String is_valid, String coupon_code, int pack_id, float total_amount, int child_count, float discount_amount, float amount_tobe_paid, String discountSku, int discountPackId, float amount_tobe_paidAfterTax, float tax_price)
    {
        this.is_valid = is_valid;
        this.coupon_code = coupon_code;
        this.pack_id = pack_id;
        this.total_amount = total_amount;
        this.child_count = child_count;
        this.discount_amount = discount_amount;
        this.amount_tobe_paid = amount_tobe_paid;
        this.discountSku = discountSku;
        this.discountPackId = discountPackId;
        this.amount_tobe_paidAfterTax = amount_tobe_paidAfterTax;
        this.tax_price = tax_price;
    }

    public String getDiscountSku()
    {
        return discountSku;
    }

    public int getDiscountPackId()
    {
        return discountPackId;
    }

    public String getIs_valid()
    {
        return is_valid;
    }

    public String getCoupon_code()
    {
        return coupon_code;
    }

    public int getPack_id()
    {
        return pack_id;
    }

    public float getTotal_amount()
    {
        return total_amount;
    }

    public int getChild_count()
    {
        return child_count;
    }

    public float getDiscount_amount()
    {
        return discount_amount;
    }

    public float getAmount_tobe_paid()
    {
        return amount_tobe_paid;
    }

    /**
     * Changes only this stored value and recomputes no other amount from it;
     * setAmount_tobe_paidAfterTax likewise changes only its own field.
     */
    public void setDiscount_amount(float discount_amount) {
        this.discount_amount = discount_amount;
    }

    public float getAmount_tobe_paidAfterTax()
    {
        return amount_tobe_paidAfterTax;
    }

    public void setAmount_tobe_paidAfterTax(float amount_tobe_paidAfterTax)
    {
        this.amount_tobe_paidAfterTax = amount_tobe_paidAfterTax;
    }

    public float getTax_price()
    {
        return tax_price;
    }
}
