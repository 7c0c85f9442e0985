package com.lanrato.riversdk.core.purchase.flow.stage.handler;

/**
 * ONE store's cancel is response code 1 too, so Google Play's rule serves it.
 */
public class OneStoreUnitedHandler extends GoogleUnitedHandler {
}
