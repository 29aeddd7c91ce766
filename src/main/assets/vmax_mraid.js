// MRAID 2 for the SDK's HTML ads: window.mraid for the creative, window.mraidbridge for the SDK.
// A call to the SDK leaves as mraid://<URI-encoded JSON {functionName, args}>, one at a time: the
// next one leaves when the SDK answers with mraidbridge.nativeCallComplete. The SDK sends the ad's
// state with mraidbridge.fireChangeEvent({name: value, ...}) and then mraidbridge.fireReadyEvent().
(function () {
    if (window.mraid) {
        return;
    }
    var state = 'loading';
    var placementType = 'inline';
    var viewable = false;
    var screenSize = {width: 0, height: 0};
    var size = {width: 0, height: 0};
    var features = {};
    var expandProperties = {width: -1, height: -1, useCustomClose: false, isModal: true};
    var orientationProperties = {allowOrientationChange: true, forceOrientation: 'none'};
    var resizeProperties = null;
    var listeners = {};
    var queue = [];
    var waiting = false;

    function next() {
        waiting = queue.length > 0;
        if (waiting) {
            window.location.href = queue.shift();
        }
    }

    function call(name, args) {
        queue.push('mraid://' + encodeURIComponent(JSON.stringify({functionName: name, args: args || {}})));
        if (!waiting) {
            next();
        }
    }

    function fire(event, values) {
        var list = (listeners[event] || []).slice();
        for (var i = 0; i < list.length; i++) {
            list[i].apply(null, values || []);
        }
    }

    window.mraidbridge = {
        fireChangeEvent: function (properties) {
            if (properties.placementType !== undefined) {
                placementType = properties.placementType;
            }
            if (properties.screenSize !== undefined) {
                screenSize = properties.screenSize;
            }
            if (properties.supports !== undefined) {
                features = properties.supports;
            }
            if (properties.orientationProperties !== undefined) {
                orientationProperties = properties.orientationProperties;
            }
            if (properties.state !== undefined && properties.state !== state) {
                state = properties.state;
                fire('stateChange', [state]);
            }
            if (properties.viewable !== undefined && properties.viewable !== viewable) {
                viewable = properties.viewable;
                fire('viewableChange', [viewable]);
            }
            if (properties.sizeChange !== undefined) {
                size = properties.sizeChange;
                fire('sizeChange', [size.width, size.height]);
            }
        },
        fireReadyEvent: function () {
            fire('ready');
        },
        nativeCallComplete: function () {
            next();
        }
    };

    window.mraid = {
        getVersion: function () {
            return '2.0';
        },
        addEventListener: function (event, listener) {
            (listeners[event] = listeners[event] || []).push(listener);
        },
        removeEventListener: function (event, listener) {
            var list = listeners[event] || [];
            for (var i = list.length - 1; i >= 0; i--) {
                if (listener === undefined || list[i] === listener) {
                    list.splice(i, 1);
                }
            }
        },
        getState: function () {
            return state;
        },
        getPlacementType: function () {
            return placementType;
        },
        isViewable: function () {
            return viewable;
        },
        supports: function (feature) {
            return features[feature] === true;
        },
        getScreenSize: function () {
            return screenSize;
        },
        getMaxSize: function () {
            return screenSize;
        },
        getCurrentPosition: function () {
            return {x: 0, y: 0, width: size.width, height: size.height};
        },
        getDefaultPosition: function () {
            return {x: 0, y: 0, width: size.width, height: size.height};
        },
        getExpandProperties: function () {
            return expandProperties;
        },
        setExpandProperties: function (properties) {
            for (var key in properties) {
                expandProperties[key] = properties[key];
            }
        },
        getOrientationProperties: function () {
            return orientationProperties;
        },
        setOrientationProperties: function (properties) {
            call('setOrientationProperties', {orientationProperties: {
                allowOrientationChange: properties.allowOrientationChange !== false,
                forceOrientation: properties.forceOrientation || 'none'}});
        },
        getResizeProperties: function () {
            return resizeProperties;
        },
        setResizeProperties: function (properties) {
            resizeProperties = properties;
            call('setResizeProperties', {resizeProperties: properties});
        },
        open: function (url) {
            call('open', {url: url});
        },
        close: function () {
            call('close');
        },
        expand: function () {
            call('expand', {shouldUseCustomClose: String(expandProperties.useCustomClose === true),
                lockOrientation: String(orientationProperties.allowOrientationChange === false)});
        },
        resize: function () {
            call('resize');
        },
        useCustomClose: function (flag) {
            expandProperties.useCustomClose = flag === true;
            call('usecustomclose', {shouldUseCustomClose: String(flag === true)});
        },
        playVideo: function (uri) {
            call('playVideo', {uri: uri});
        },
        storePicture: function (uri) {
            call('storePicture', {uri: uri});
        },
        createCalendarEvent: function (event) {
            call('createCalendarEvent', {start: event.start, end: event.end, location: event.location,
                summary: event.summary, description: event.description});
        }
    };
})();
