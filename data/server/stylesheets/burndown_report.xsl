<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<xsl:template match="/">
<html><head><title>Burndown report</title></head><body><h1>Burndown report</h1>
<table border="1">
<tr><th>Date</th><th>Work left</th><th>Ideal work remaining</th></tr>
<xsl:for-each select="response/burndown_report/*">
<tr><td><xsl:value-of select="@date"/></td><td><xsl:value-of select="@work_remaining"/></td><td><xsl:value-of select="@ideal_work_remaining"/></td></tr>
</xsl:for-each>
</table></body></html>
</xsl:template>
</xsl:stylesheet>
