/*
 * Mutable holder describing one report entry: its category, report name, language codes and
 * resource array. Both arrays are stored and returned by reference, so a caller that changes an
 * array it passed in or got back also changes what this object holds.
 */
package oz.udr;

public class OZUDRInfo {
    private String category;
    private String reportname;
    /**
     * Each index holds one language string, and the array has no fixed relation to the resource
     * array's length.
     */
    private String[] language;
    private Resource[] resource;

    public OZUDRInfo(String category, String reportname, String[] language, Resource[] resource) {
        this.category = category;
        this.reportname = reportname;
        this.language = language;
        this.resource = resource;
    }

    // getter and setter

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getReportname() {
        return reportname;
    }

    public void setReportname(String reportname) {
        this.reportname = reportname;
    }

    public String[] getLanguage() {
        return language;
    }

    public void setLanguage(String[] language) {
        this.language = language;
    }

    public Resource[] getResource() {
        return resource;
    }

    public void setResource(Resource[] resource) {
        this.resource = resource;
    }
}
