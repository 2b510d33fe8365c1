<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<xsl:template match="/">
<html><head><title>Error</title></head><body><h1>Error</h1>
<table border="1">
<tr><th>Error code</th></tr>
<xsl:for-each select="response">
<tr><td><xsl:value-of select="normalize-space(.)"/></td></tr>
</xsl:for-each>
</table></body></html>
</xsl:template>
</xsl:stylesheet>
