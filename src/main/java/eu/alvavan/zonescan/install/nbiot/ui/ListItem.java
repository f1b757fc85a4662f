/*
 * Holds one entry's text label and drawable icon, filled through the setters after package-private
 * construction.
 */
package eu.alvavan.zonescan.install.nbiot.ui;

import android.graphics.drawable.Drawable;

public class ListItem {
    private String label;
    private Drawable icon;

    ListItem(){};

    public String getLabel(){
        return label;
    }
    public Drawable getIcon(){ return icon; }
    public void setLabel(String label){
        this.label = label;
    }
    public void setIcon(Drawable icon){ this.icon = icon; }
}
