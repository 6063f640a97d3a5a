<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="form" uri="http://www.springframework.org/tags/form" %>
<html><head><title>${form.name}</title></head><body>
<h1>${form.name}</h1>
<p>${form.description}</p>
<p>Group: ${form.baseGroup}</p>
<form:form modelAttribute="app1FormData" action="${flowExecutionUrl}">
<c:if test="${not empty form.agreement}">
<h2>Agreement</h2><p>${form.agreement}</p>
<p><form:checkboxes path="accepted" items="${form.accepted}"/> <form:errors path="accepted"/></p>
</c:if>
<c:set var="chosen" value="${empty app1FormData.idFormat ? '0' : app1FormData.idFormat}"/>
<p>Identity format: <c:forEach items="${form.allowedIdFormatsNice}" var="f">
<label><input type="radio" name="idFormat" value="${f.key}" ${f.key == chosen ? 'checked' : ''}/>${f.value}</label></c:forEach> <form:errors path="idFormat"/></p>
<p>Email: <form:input path="email"/> <form:errors path="email"/></p>
<p>Institution: <form:input path="institution"/></p>
<p>Phone: <form:input path="phone"/></p>
<p>Notes: <form:textarea path="notes"/></p>
<c:if test="${form.canDoCSR}"><p><form:checkboxes path="isCSR" items="${form.isCSR}"/> <form:errors path="isCSR"/></p></c:if>
<c:if test="${not empty form.additionalGroups}">
<p>Groups: <form:checkboxes path="additionalGroups" items="${form.additionalGroups}"/></p>
</c:if>
<c:if test="${not empty form.additionalAttributes}">
<p>Attributes: <form:checkboxes path="additionalAttrs" items="${form.additionalAttributes}"/></p>
</c:if>
<input type="submit" name="_eventId_submit" value="Next"/>
</form:form>
</body></html>
