<?xml version="1.0" encoding="utf-8"?>
<!-- Stand-in for the strip feed's host: served from this folder on loopback by
     python3 -m http.server 8000 -d stubs/feed -b 127.0.0.1 -->
<rss version="2.0">
  <channel>
    <title>Fokke en Sukke</title>
    <item>
      <title>Fokke en Sukke - maandag</title>
      <description><![CDATA[<img src="http://localhost:8000/fokkeensukke_2026_12_14.gif" alt="maandag" />]]></description>
    </item>
    <item>
      <title>Fokke en Sukke - dinsdag</title>
      <description><![CDATA[<img src="http://localhost:8000/fokkeensukke_2026_12_15.gif" alt="dinsdag" />]]></description>
    </item>
  </channel>
</rss>
