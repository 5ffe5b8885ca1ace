/* UI strings for the TV and phone pages: English and Vietnamese. */
window.I18N = {
  en: {
    scan: "Scan to pick songs on your phone",
    address: "Address",
    pin: "PIN",
    nowPlaying: "Now playing",
    upNext: "Up next",
    empty: "The queue is empty",
    getReady: "Get ready!",
    sponsor: "Sponsored by",
    singer: "Singer",
    announce: "Next up, {singer}, with {title}",
    announceNoSinger: "Next up: {title}",
    replaced: "Video unavailable, playing instead: {title}",
    following: "Second screen of {name}",
    followLost: "Can't reach the main screen {host}",
    getApp: "Install the PAX Karaoke app on your phone and pick songs there.",
    tvAt: "This TV is at"
  },
  vi: {
    scan: "Quét mã để chọn bài trên điện thoại",
    address: "Địa chỉ",
    pin: "Mã PIN",
    nowPlaying: "Đang hát",
    upNext: "Bài tiếp theo",
    empty: "Chưa có bài nào",
    getReady: "Chuẩn bị!",
    sponsor: "Tài trợ bởi",
    singer: "Người hát",
    announce: "Tiếp theo, {singer}, với bài {title}",
    announceNoSinger: "Bài tiếp theo: {title}",
    replaced: "Video không phát được, thay bằng: {title}",
    following: "Màn hình phụ của {name}",
    followLost: "Không kết nối được màn hình chính {host}",
    getApp: "Cài ứng dụng PAX Karaoke trên điện thoại và chọn bài ở đó.",
    tvAt: "Địa chỉ TV"
  }
};

/** The UI language for a setting: "auto" follows the browser. */
function uiLang(setting) {
  var l = (!setting || setting === "auto") ? (navigator.language || "en") : setting;
  l = l.toLowerCase().split("-")[0];
  return I18N[l] ? l : "en";
}

/** The string for key in lang, with {name} placeholders filled from vars. */
function tr(lang, key, vars) {
  var s = (I18N[lang] && I18N[lang][key]) || I18N.en[key] || key;
  return s.replace(/\{(\w+)\}/g, function (m, k) { return vars && vars[k] != null ? vars[k] : ""; });
}
