<html><head><title>${form.name}</title></head><body>
<h1>${form.name}</h1>
<p>Your application has been submitted.</p>
</body></html>
