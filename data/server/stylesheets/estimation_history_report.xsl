<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<xsl:template match="/">
<html><head><title>Estimation history list</title></head><body><h1>Estimation history list</h1>
<table border="1">
<tr><th>Resource</th><th>Date</th><th>Estimation</th><th>Accuracy</th></tr>
<xsl:for-each select="response/estimation_history/*">
<tr><td><xsl:value-of select="@user"/></td><td><xsl:value-of select="@date"/></td><td><xsl:value-of select="@estimation"/></td><td><xsl:value-of select="@accuracy"/></td></tr>
</xsl:for-each>
</table></body></html>
</xsl:template>
</xsl:stylesheet>
