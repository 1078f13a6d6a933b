package com.zenrimex.core.ui.main

/**
 * The kind of a social link; it keys the social grid in AboutView.
 */
internal enum class SocialIconKind {
    Email,
    WeiboOrTwitter,
    TikTokOrDouyin,
    BilibiliOrYouTube,
}
