/*
 * Marker type for models, implemented by BaseModel; it declares no methods.
 */
package com.xiaomi.finance.common.mvp;

public interface IModel {
}
