<%@ taglib uri="/WEB-INF/cynovan.tld" prefix="cv" %>
<html>
<body>
<cv:SystemExit/>
<h3>CynoVan is shutting down.</h3>
</body>
</html>
