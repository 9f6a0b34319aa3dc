/* The page side of the ZmdjNaCom bridge. It is injected as a javascript: URL, which drops line breaks and decodes escapes: so no line comments, every statement ends with a semicolon, and no percent sign. */
var ZmdjCom = window.ZmdjCom || (function () {
    var callbacks = {};
    var handlers = {};
    var count = 0;
    var send = function (msg) {
        return ZmdjNaCom.jsGetData(JSON.stringify(msg));
    };
    return {
        call: function (type, data, callback) {
            var msg = {type: type, callbackId: "", responseId: "", data: data};
            if (callback) {
                msg.callbackId = "ZmdjJs_" + (++count) + "_" + new Date().getTime();
                callbacks[msg.callbackId] = callback;
            }
            return send(msg);
        },
        register: function (type, handler) {
            handlers[type] = handler;
        },
        Bridge: {
            naGetData: function (msg) {
                if (msg.responseId) {
                    var callback = callbacks[msg.responseId];
                    delete callbacks[msg.responseId];
                    if (callback) {
                        callback(msg.data);
                    }
                    return;
                }
                var handler = handlers[msg.type];
                var answer = handler ? handler(msg.data) : null;
                if (msg.callbackId) {
                    send({type: msg.type, callbackId: "", responseId: msg.callbackId, data: answer});
                }
            }
        }
    };
})();
