package com.welmevex.builder

import java.io.File

/** 首页的一张项目卡片：项目本身和它的 JSON 文件。 */
class HomeItem(val project: Project, val file: File?)
