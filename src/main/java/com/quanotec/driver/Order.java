package com.quanotec.driver;

/**
 * Immutable data for one order row. OrdersAdapter calls equals on its String fields, so none may
 * be null. ordersumm and distance must parse as floats. isprevious, isspecorder and specworkbynal
 * are compared with "1" or "0", and discount "0" means no discount. bgcolor must be accepted by
 * Color.parseColor. size is the base text size in dip, and id is the key used to spot new rows.
 */
public class Order {
    public final String service;
	public final String sectorfrom;
	public final String streetfrom;
	public final String sectorto;
	public final String streetto;
    public final String executetime;
    public final String isprevious;
	public final String ordersumm;
    public final String discount;
    public final String distance;
    public final String ldistance;
    public final String isspecorder;
    public final String specworkbynal;
    public final String specotkat;
    public final String orderremark;
    public final String url;
    public final String color;
    public final String bgcolor;
    public final int bold;
    public final int size;
    public final int id;

    public Order(String service,
                    String sectorfrom,
                    String streetfrom,
                    String sectorto,
                    String streetto,
                    String executetime,
                    String isprevious,
                    String ordersumm,
                    String discount,
                    String distance,
                    String ldistance,
                    String isspecorder,
                    String specworkbynal,
                    String specotkat,
                    String orderremark,
                    String url,
                    String color,
                    String bgcolor,
                    int bold,
                    int size,
                    int id
    ) {
        this.service = service;
        this.sectorfrom = sectorfrom;
        this.streetfrom = streetfrom;
        this.sectorto = sectorto;
        this.streetto = streetto;
        this.executetime = executetime;
        this.isprevious = isprevious;
        this.ordersumm = ordersumm;
        this.discount = discount;
        this.distance = distance;
        this.ldistance = ldistance;
        this.isspecorder = isspecorder;
        this.specworkbynal = specworkbynal;
        this.specotkat = specotkat;
        this.orderremark = orderremark;
        this.url = url;
        this.color = color;
        this.bgcolor = bgcolor;
        this.bold = bold;
        this.size = size;
        this.id = id;
    }
}
