package com.evririo.magazinesdk.ui;

/**
 * HostHolder holds references to {@link MagazineHost}, and its view mode.
 */
final class HostHolder {

    /*package*/ int systemUiVisibility;

    /*package*/ MagazineHost host;


    /**
     * The view mode keeps its default of 0 until assigned.
     */
    public HostHolder(MagazineHost host) {
        this.host = host;
    }
}
