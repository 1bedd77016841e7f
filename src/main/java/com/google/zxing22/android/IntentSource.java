/*
 * Lists where a scan request came from, with NONE when no source applies.
 */
package com.google.zxing22.android;

enum IntentSource {

  NATIVE_APP_INTENT,
  PRODUCT_SEARCH_LINK,
  ZXING_LINK,
  NONE
}
