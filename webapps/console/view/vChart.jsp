<%@ include file="/WEB-INF/page.jspf" %>
<html>
<head>
<script>
function popUp(url) { window.open(url, "drilldown", "width=700,height=500,scrollbars=yes,resizable=yes"); }
</script>
</head>
<body>
<cv:ChartData>
<b><%= h(request.getParameter("ResourceName")) %></b>
<cv:If><cv:IfCondition><cv:IsEmptyChart/></cv:IfCondition>
<cv:IfThen><p>No data in this period.</p></cv:IfThen>
<cv:IfElse>
<br><cv:If><cv:IfCondition><cv:ChartType name="step"/></cv:IfCondition>
<cv:IfThen><cv:DisplayChart legend="<%= request.getParameter(\"legend\") %>" stress="<%= request.getParameter(\"stress\") %>"/></cv:IfThen>
<cv:IfElse><cv:DisplayChart type="stackedbar" legend="<%= request.getParameter(\"legend\") %>" stress="<%= request.getParameter(\"stress\") %>"/></cv:IfElse></cv:If>
<table border="1">
<tr><th></th><th>Average</th><th>Minimum</th><th>at</th><th>Maximum</th><th>at</th></tr>
<tr><td>Seconds</td><td><cv:ChartDataValue name="AverageValue"/></td><td><cv:ChartDataValue name="MinimumValue"/></td><td><cv:ChartDataValue name="MinimumTime"/></td>
<td><cv:ChartDataValue name="MaximumValue"/></td><td><cv:ChartDataValue name="MaximumTime"/></td></tr>
<cv:If><cv:IfCondition><cv:ChartType name="step"/></cv:IfCondition><cv:IfThen>
<tr><td>Bytes</td><td><cv:ChartDataValue name="DataSize" format="#,##0"/></td><td colspan="4">Bytes per second: <cv:ChartDataValue name="SizePerValue" format="#,##0"/></td></tr>
</cv:IfThen><cv:IfElse></cv:IfElse></cv:If>
</table>
<br><cv:DisplayBreakdownTable/>
</cv:IfElse>
</cv:If>
</cv:ChartData>
</body>
</html>
