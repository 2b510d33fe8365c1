<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<xsl:template match="/">
<html><head><title>Report</title></head><body><h1>Report</h1>
<table border="1">
<xsl:for-each select="response/*/*">
<tr><xsl:for-each select="@*"><td><xsl:value-of select="."/></td></xsl:for-each></tr>
</xsl:for-each>
</table></body></html>
</xsl:template>
</xsl:stylesheet>
