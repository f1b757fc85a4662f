<?xml version="1.0" encoding="UTF-8"?>
<!-- Turns dependency-license.xml into the HTML page that the About dialog shows. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="html" encoding="UTF-8" indent="yes" />
    <xsl:template match="/dependencies">
        <html>
            <head>
                <title>Open Source Licenses</title>
            </head>
            <body>
                <h3>Open Source Licenses</h3>
                <p>This app uses the following libraries.</p>
                <table border="1" cellpadding="4" style="border-collapse:collapse">
                    <tr><th>Library</th><th>Version</th><th>License</th></tr>
                    <xsl:for-each select="dependency">
                        <tr>
                            <td><xsl:value-of select="name" /><br /><small><xsl:value-of select="groupId" />:<xsl:value-of select="artifactId" /></small></td>
                            <td><xsl:value-of select="version" /></td>
                            <td><a href="{licenseUrl}"><xsl:value-of select="license" /></a></td>
                        </tr>
                    </xsl:for-each>
                </table>
            </body>
        </html>
    </xsl:template>
</xsl:stylesheet>
