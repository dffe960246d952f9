/*
 * Wraps a ReportInfo and exposes its ODI entries and report-level form parameters as public
 * OZODIItem and OZParameter arrays.
 */
package oz.framework.odm;

public class OZReportParameter {

    private ReportInfo reportInfo;

    protected OZReportParameter(ReportInfo reportInfo) {
        this.reportInfo = reportInfo;
    }

    /**
     * Builds a new array on each call, in ReportInfo's insertion order. Each OdiEntry's full path,
     * ODI name and form parameters map onto an OZODIItem.
     */
    public OZODIItem[] getODIList() {
        OdiEntry[] list = reportInfo.getODIs();
        OZODIItem[] result = new OZODIItem[list.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = new OZODIItem(
                list[i].getCategory(),
                list[i].getFullPath(),
                list[i].getODIName(),
                list[i].getFormParameters());
        }

        return result;
    }

    public OZParameter[] getFormParameters() {
        return reportInfo.getFormParameters();
    }

}
