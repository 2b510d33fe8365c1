<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<xsl:template match="/">
<html><head><title>Estimation accuracy list</title></head><body><h1>Estimation accuracy list</h1>
<table border="1">
<tr><th>Title</th><th>First estimate</th><th>Final estimate</th><th>Accuracy</th><th>Average accuracy</th></tr>
<xsl:for-each select="response/estimation_accuracy_report/*">
<tr><td><xsl:value-of select="@title"/></td><td><xsl:value-of select="@first"/></td><td><xsl:value-of select="@final"/></td><td><xsl:value-of select="@accuracy"/></td><td><xsl:value-of select="@average_accuracy"/></td></tr>
</xsl:for-each>
</table></body></html>
</xsl:template>
</xsl:stylesheet>
