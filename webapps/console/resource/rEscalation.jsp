<%@ include file="/WEB-INF/page.jspf" %>
<html>
<head>
<script>
function edit(id, hour, minute, status, type, address) {
	var f = document.forms[0];
	f.inphiddenEscalationID.value = id; f.inphiddenCommand.value = "update";
	f.cboHour.value = hour; f.cboMinute.value = minute; f.cboStatus.value = status;
	f.inphiddenNotificationType.value = type; f.inpEmail.value = address;
}
function send(f) {
	var ids = [];
	for (var i = 0; i < f.cross.options.length; i++)
		if (f.cross.options[i].selected) ids.push(f.cross.options[i].value);
	f.lstCrossCorrelation.value = ids.join(",");
	f.lstCrossCorrelation.disabled = ids.length == 0;
}
</script>
</head>
<body>
<h3>Escalation rules</h3>
<table border="1">
<tr><th>Status</th><th>After</th><th>Type</th><th>Address</th><th></th></tr>
<cv:EscalationPolicyIterator id="rule">
<tr><td><%= rule.getStatusString() %></td><td><%= rule.getCountHours() %> h <%= rule.getCountMinutes() %> min</td>
<td><%= h(rule.getNotify_Type()) %></td><td><%= h(rule.getEscalationAddress()) %></td>
<td><a href="javascript:edit('<%= h(rule.getID()) %>', <%= rule.getCountHours() %>, <%= rule.getCountMinutes() %>, <%= rule.getEvent_status() %>, '<%= h(rule.getNotify_Type()) %>', '<%= h(MiscUtilities.escapeChars(String.valueOf(rule.getEscalationAddress()))) %>')">Edit</a>
<a href="../AddUpdateEscalationRule?inphiddenCommand=delete&inphiddenEscalationID=<%= u(rule.getID()) %>&cboHour=0&cboMinute=0&cboStatus=0">Delete</a></td></tr>
</cv:EscalationPolicyIterator>
</table>
<form method="post" action="../AddUpdateEscalationRule" onsubmit="send(this)">
<input type="hidden" name="inphiddenCommand" value="add"><input type="hidden" name="inphiddenEscalationID" value="">
<input type="hidden" name="lstCrossCorrelation">
When the status is <select name="cboStatus"><option value="40">Warning</option><option value="60">Critical</option><option value="80">Down</option></select>
for <select name="cboHour"><% for (int i = 0; i < 24; i++) { %><option><%= i %></option><% } %></select> h
<select name="cboMinute"><% for (int i = 0; i < 60; i++) { %><option><%= i %></option><% } %></select> min,
notify by <select name="inphiddenNotificationType"><option>email</option><option>cell</option><option>pager</option><option>cross-correlation</option></select>
<input name="inpEmail" size="30"><br>
Correlate with <select name="cross" multiple size="4">
<cv:PublicResourceIterator id="res"><option value="<%= res.getID() %>"><%= h(XmlJspUtil.removeNameIdentifier(res.getUIResourceName())) %></option>
</cv:PublicResourceIterator>
</select>
<input type="submit" value="Save">
</form>
</body>
</html>
