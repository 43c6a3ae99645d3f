<%@ page contentType="text/html; charset=UTF-8" import="java.util.Hashtable, com.torvevia.ivcdzview.Utils, com.torvevia.ivcdzview.Prompts, com.torvevia.ivcdzview.UserSettings, com.torvevia.rebean.wi.Lov, com.torvevia.rebean.wi.Values, com.torvevia.rebean.wi.RowValue" %>
<%
	Utils objUtils = new Utils();
	objUtils.loadViewerConfig();
	UserSettings objSettings = new UserSettings();
	objSettings.init(new Hashtable());
	boolean blnShowPrompts = objSettings.getUserSetting(UserSettings.PB_STATUS, "Y").equals("Y");
	Prompts objPrompts = new Prompts();
	objPrompts.onStart(objUtils, request);

	/* a stand-in LOV: two batches of two-column rows */
	String strId = "p1";
	Lov objLov = new Lov(strId, new String[] { "A - M", "N - Z" }, new Values[] {
		new Values(new RowValue("ALB", "Albania"), new RowValue("FRA", "France")),
		new Values(new RowValue("NOR", "Norway"), new RowValue("SWE", "Sweden")) }, null);
%>
<html>
<head>
<title>Prompt</title>
<script language="javascript">
	function selBatchNames(vId) { document.frmPrompt.submit(); }
</script>
</head>
<body>
<% if( blnShowPrompts ) { %>
<form name="frmPrompt" method="get" action="">
<table border="0">
<% objPrompts.getBatchLOVMono(strId, objLov, out); %>
<tr align="center">
	<td><select name="<%= strId %>LOV" size="5" class="P_ListBox">
<% objPrompts.getLOVMono(strId, 1, "", "(no value)", objLov, out); %>
	</select></td>
	<td>&nbsp;</td>
	<td><input type="submit" value="OK"></td>
</tr>
</table>
</form>
<% objPrompts.getJS2SyncWithBatch(strId, out); %>
<% } %>
</body>
</html>
