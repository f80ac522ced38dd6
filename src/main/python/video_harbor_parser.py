"""Page parser run in the app's embedded Python: yt-dlp turns a page URL into the formats the download engine takes."""
import json
import os
import sys

import yt_dlp


def _stream_type(fmt):
    video = fmt.get("vcodec")
    audio = fmt.get("acodec")
    if video == "none" and audio != "none":
        return "audioOnly"
    if audio == "none" and video != "none":
        return "videoOnly"
    return "combined"


def _codec(value):
    return None if value in (None, "none") else value


def _format(fmt, cookies):
    options = fmt.get("downloader_options") or {}
    return {
        "formatId": fmt.get("format_id"),
        "streamType": _stream_type(fmt),
        "protocol": fmt.get("protocol"),
        "container": fmt.get("ext"),
        "width": fmt.get("width"),
        "height": fmt.get("height"),
        "videoCodec": _codec(fmt.get("vcodec")),
        "audioCodec": _codec(fmt.get("acodec")),
        "bitrateKbps": fmt.get("tbr") or fmt.get("vbr"),
        "audioBitrateKbps": fmt.get("abr"),
        "resourceUrl": fmt.get("url"),
        "headers": fmt.get("http_headers") or {},
        "cookies": fmt.get("cookies") or cookies,
        "estimatedBytes": fmt.get("filesize") or fmt.get("filesize_approx"),
        "httpChunkSizeBytes": options.get("http_chunk_size"),
    }


def parse_url(url, qjs_path, user_agent, referer, cookies):
    headers = {}
    if user_agent:
        headers["User-Agent"] = user_agent
    if referer:
        headers["Referer"] = referer
    if cookies:
        headers["Cookie"] = cookies
    options = {"quiet": True, "no_warnings": True, "skip_download": True, "noplaylist": True, "http_headers": headers}
    with yt_dlp.YoutubeDL(options) as ydl:
        info = ydl.extract_info(url, download=False)
    page = info
    # A page with videos comes back as a playlist; its first video is parsed, under the page's own title.
    if info.get("_type") == "playlist" and info.get("entries"):
        info = next(entry for entry in info["entries"] if entry)
    formats = info.get("formats") or [info]
    return json.dumps({
        "title": page.get("title") or info.get("title"),
        "webpageUrl": page.get("webpage_url") or info.get("webpage_url") or url,
        "thumbnailUrl": info.get("thumbnail") or page.get("thumbnail"),
        "formats": [_format(fmt, cookies) for fmt in formats if fmt.get("url")],
    })


def runtime_info(qjs_path):
    try:
        import yt_dlp_ejs
        ejs_version = getattr(yt_dlp_ejs, "__version__", None)
    except ImportError:
        ejs_version = None
    return json.dumps({
        "pythonVersion": sys.version.split()[0],
        "ytDlpVersion": yt_dlp.version.__version__,
        "ejsVersion": ejs_version,
        "jsRuntime": qjs_path if qjs_path and os.path.isfile(qjs_path) else None,
    })
