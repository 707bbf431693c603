/*
 * Compile-time constants shared by the app: host names, a controller path segment, a version
 * number and local folder names.
 */
package com.peldetor.id.owner;

public interface Config {
    String DOMAIN_LOCATION = "store.example";

    String CONTROLLER_LOCATION = "location";

    String APP_DIR = "OWNER";
    String APP_DOMAIN = "app.example";

    int APP_VERSION = 164;

    String PDF_DIR = "pdf";
    String IMAGES_DIR = "images";
    String EXCEL_DIR = "excel";
}
