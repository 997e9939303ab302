// Stands in for the card-scanner SDK's IDCardAttr: the attributes of a checked card.
package com.megvii.idcardquality.bean;

public class IDCardAttr {
    public enum IDCardSide {
        IDCARD_SIDE_FRONT,
        IDCARD_SIDE_BACK
    }

    public IDCardSide side;
}
