package com.syrera.habar.chat

import android.support.v4.content.FileProvider

/**
 * 分享文件时生成 content:// 样式的 Uri
 */
class ChatFileProvider : FileProvider()
