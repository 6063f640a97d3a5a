<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="form" uri="http://www.springframework.org/tags/form" %>
<html><head><title>${form.name}</title></head><body>
<h1>${form.name}: your identity (${application.selectedFormatNice})</h1>
<c:if test="${not empty csrFailure}"><p>${csrFailure} (CA: ${caHost})</p></c:if>
<form:form modelAttribute="app2FormData" action="${flowExecutionUrl}" enctype="multipart/form-data">
<input type="hidden" name="identityType" value="${application.selectedFormat}"/>
<c:choose>
<c:when test="${not empty app1FormData.isCSR}">
<p>Certificate request (PEM): <input type="file" name="idCert_file"/></p>
</c:when>
<c:when test="${application.selectedFormatNice == 'DN'}">
<p>DN: <form:input path="idDN"/> <form:errors path="idDN"/></p>
<p>or a certificate with that subject: <input type="file" name="idCert_file"/></p>
</c:when>
<c:when test="${application.selectedFormatNice == 'EMAIL'}">
<p>Email: <form:input path="email"/> <form:errors path="email"/></p>
<p>Password: <form:password path="passwd1"/> <form:errors path="passwd1"/></p>
<p>Password again: <form:password path="passwd2"/> <form:errors path="passwd2"/></p>
</c:when>
<c:otherwise>
<p>Certificate (PEM): <input type="file" name="idCert_file"/></p>
</c:otherwise>
</c:choose>
<p><form:errors path="idCertError"/></p>
<c:if test="${form.disableCustomCA == 'false'}">
<p>Your CA's certificate (PEM, optional): <input type="file" name="caCert_file"/> <form:errors path="caCertError"/></p>
</c:if>
<input type="submit" name="_eventId_submit" value="Submit"/>
</form:form>
</body></html>
