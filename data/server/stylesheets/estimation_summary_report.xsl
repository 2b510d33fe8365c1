<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<xsl:template match="/">
<html><head><title>Estimation summary list</title></head><body><h1>Estimation summary list</h1>
<table border="1">
<tr><th>Title</th><th>Work done</th><th>Work left</th><th>Total work done</th><th>Total work left</th></tr>
<xsl:for-each select="response/estimation_summary_report/*">
<tr><td><xsl:value-of select="@title"/></td><td><xsl:value-of select="@work_done"/></td><td><xsl:value-of select="@work_left"/></td><td><xsl:value-of select="@work_done_total"/></td><td><xsl:value-of select="@work_left_total"/></td></tr>
</xsl:for-each>
</table></body></html>
</xsl:template>
</xsl:stylesheet>
