package com.valvoria.services.config;

/**
 * The server's addresses; the base points at the stand-in server on this machine (stubs/server).
 */
public class Config {
    public static final String url_base = "http://localhost:8077/";
    public static final String url_img = url_base + "img/";
    public static final String api_key = "services-api-key";
    public static final String url_getcategory = url_base + "getcategory";
    public static final String url_getgroup = url_base + "getgroup";
    public static final String url_service_details = url_base + "service_details";
    public static final String url_sendcomment = url_base + "sendcomment";
}
