/*
 * Shared constants for the monitor protocol: the port list that servers bind from and clients scan
 * in the same order, the request and end-of-message strings, XML tag names, server type names and
 * component status codes. Classes pick them up by implementing the interface.
 */
package com.cynovan.admin.monitor;

public interface MonitorConstants {

    int[] MONITOR_SERVER_PORTS = new int[]{7777,8888,9999,10101};

    String HTTP_SERVER_TYPE = "wpsHTTP";
    String TX_SCHEDULER_SERVER_TYPE = "wpTxScheduler";
    String CMD_SERVER_TYPE = "wpCmdServer";
    String STRESS_SCHEDULER_SERVER_TYPE = "wpStressTxScheduler";
    String STRESS_TEST_SCHEDULER_SERVER_TYPE = "wpStressTestTxScheduler";
    String REPORT_ESCALATION_SERVER_TYPE = "wpEscReport";
    String REPORT_SCHEDULER_SERVER_TYPE = "wpReportScheduler";
    String ESCALATION_SCHEDULER_SERVER_TYPE = "wpEscalationScheduler";

    String MSG_GET_STATUS = "<message><action>GET_STATUS</action></message>";

    String END_OF_MESSAGE_STR = "<WP-EOM-WP/>";

    String ERROR_TAG = "error";
    String RESPONSE_LIST_TAG = "responselist";
    String RESPONSE_TAG = "response";
    String MESSAGE_TAG = "message";
    String DETAIL_TAG = "detail";
    String DETAIL_LIST_TAG = "detaillist";
    String STATUS_TAG = "status";
    String COMPONENT_TAG = "component";
    String COMPONENT_LIST_TAG = "componentlist";

    /**
     * Status codes travel as decimal numbers in the component element's status attribute and are
     * mapped to labels in MonitorAdmin.ComponentDetail.
     */
    int COMPONENT_STATUS_UNDEFINED = 10089;
    int COMPONENT_OK = 10090;
    int COMPONENT_UNSTABLE = 10091;
    int COMPONENT_FAILURE = 10092;
}
