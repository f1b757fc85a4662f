/*
 * Holds the alpha, repeater and logger counts of a project and formats them for display. All three
 * start at zero; describeCounts joins the parts in the order alphas, repeaters, loggers.
 */
package app.project;

import android.content.Context;

import app.resources2.StringResources;

public class ProjectCounts {

    private Integer loggers = 0;
    private Integer repeaters = 0;
    private Integer alphas = 0;

    public ProjectCounts() {

    }

    private String describeAlphas(Context context) {
        // Each part starts with a space and becomes "-" when its count was set to null; with 2
        // alphas, 0 repeaters and null loggers the result is " 2 <Alphas>,  0 <Repeaters>, -",
        // labels coming from string resources.
        return alphas != null ? " " + alphas + " " + context.getString(StringResources.Alphas) : "-";
    }

    private String describeLoggers(Context context) {
        return loggers != null ? " " + loggers + " " + context.getString(StringResources.Loggers) : "-";
    }

    private String describeRepeaters(Context context) {
        return repeaters != null ? " " + repeaters + " " + context.getString(StringResources.Repeaters) : "-";
    }

    public Integer getAlphas() {
        return alphas;
    }

    public String describeCounts(Context context) {
        return describeAlphas(context) + ", " + describeRepeaters(context) + ", " + describeLoggers(context);
    }

    public Integer getLoggers() {
        return loggers;
    }

    public Integer getRepeaters() {
        return repeaters;
    }

    public void setAlphas(Integer alphas) {
        this.alphas = alphas;
    }

    public void setLoggers(Integer loggers) {
        this.loggers = loggers;
    }

    public void setRepeaters(Integer repeaters) {
        this.repeaters = repeaters;
    }
}
