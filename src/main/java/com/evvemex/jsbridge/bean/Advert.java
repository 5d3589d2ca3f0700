package com.evvemex.jsbridge.bean;

/**
 * One advert of Config's "advs" lists. Nothing in the app reads an advert, so it holds no field and
 * Gson skips what the reply says of it.
 */
public class Advert {
}
