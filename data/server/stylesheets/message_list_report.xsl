<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<xsl:template match="/">
<html><head><title>Messages</title></head><body><h1>Messages</h1>
<table border="1">
<tr><th>From</th><th>Date</th><th>Message</th></tr>
<xsl:for-each select="response/message_list/message">
<tr><td><xsl:value-of select="@created_by"/></td><td><xsl:value-of select="@updated_date"/></td><td><xsl:value-of select="@message"/></td></tr>
</xsl:for-each>
</table></body></html>
</xsl:template>
</xsl:stylesheet>
