package com.example.hlt

/** site.json 의 한 항목: 사이트 이름과 주소. */
data class SiteItem(val name: String, val url: String)
