/*
 * The browser-side engine of the AjaxBanner tag: runs beforeAction, fetches url, hands the answer
 * to handler as (text, xml document), then runs afterAction. The third argument is not used.
 */
function cjAjaxEngine(url, handler, unused, beforeAction, afterAction) {
    if (beforeAction) {
        beforeAction();
    }
    var request = new XMLHttpRequest();
    request.onreadystatechange = function() {
        if (request.readyState == 4) {
            handler(request.responseText, request.responseXML);
            if (afterAction) {
                afterAction();
            }
        }
    };
    request.open("GET", url, true);
    request.send(null);
}
