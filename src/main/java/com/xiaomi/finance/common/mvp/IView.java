/*
 * Marker type for views given to presenters; it declares no methods.
 */
package com.xiaomi.finance.common.mvp;

public interface IView {
}
