<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Error</title></head><body>
<h1>Error</h1>
<p>${error.message}</p>
<p>${error.exception}</p>
<pre><c:forEach items="${error.trace}" var="line">${line}
</c:forEach></pre>
</body></html>
