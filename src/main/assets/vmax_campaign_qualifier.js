/*
 * Campaign qualifier, loaded into CampaignQualifier's page. It answers through the bridge
 * CampaignQualifier registers as "cqJClass".
 *
 * cq.matchTargetingExpression(expression, values) evaluates a campaign's custom-data-expression
 * against the targeting values (key -> value) and calls cqJClass.onMatchTargetingExpression(result).
 * An expression compares targeting keys with quoted strings or numbers (==, !=, <, <=, >, >=),
 * joins the comparisons with &&, || and !, and groups them with parentheses, for example
 *     ck_gender == 'male' && (ck_age >= 18 || ck_city != 'pune')
 * Numbers compare as numbers, anything else as text without case. A value may hold a
 * comma-separated list: == holds when one of its items matches. A key alone holds when it has a
 * value. A key with no value fails every comparison but !=. An expression that cannot be read
 * does not match.
 *
 * cq.getSupportedTargeting(kind) calls cqJClass.onSupportedTargeting with the operators supported
 * for that kind of targeting as JSON, all kinds when none is given, "" for an unknown kind.
 */
var cq = (function () {
    var SUPPORTED = {
        "custom-data-expression": ["==", "!=", "<", "<=", ">", ">=", "&&", "||", "!", "(", ")"]
    };
    var TOKEN = /\s*(\|\||&&|==|!=|<=|>=|<|>|!|\(|\)|'[^']*'|"[^"]*"|-?\d+(?:\.\d+)?|[A-Za-z_][\w.]*)/g;

    function tokenize(text) {
        var tokens = [];
        var position = 0;
        TOKEN.lastIndex = 0;
        while (position < text.length && text.slice(position).trim() !== "") {
            var match = TOKEN.exec(text);
            if (match === null || match.index !== position) {
                throw new Error("Unexpected text at " + position + ": " + text.slice(position));
            }
            tokens.push(match[1]);
            position = TOKEN.lastIndex;
        }
        return tokens;
    }

    function isNumber(value) {
        return value !== undefined && String(value).trim() !== "" && isFinite(Number(value));
    }

    function compare(left, operator, right) {
        if (left === undefined || right === undefined) {
            return operator === "!=";
        }
        if (operator === "==" || operator === "!=") {
            var items = String(left).split(",");
            var found = false;
            for (var i = 0; i < items.length && !found; i++) {
                var item = items[i].trim();
                found = isNumber(item) && isNumber(right) ? Number(item) === Number(right)
                    : item.toLowerCase() === String(right).trim().toLowerCase();
            }
            return operator === "==" ? found : !found;
        }
        var a = left, b = right;
        if (isNumber(a) && isNumber(b)) {
            a = Number(a);
            b = Number(b);
        } else {
            a = String(a).trim().toLowerCase();
            b = String(b).trim().toLowerCase();
        }
        switch (operator) {
            case "<": return a < b;
            case "<=": return a <= b;
            case ">": return a > b;
            default: return a >= b;
        }
    }

    function evaluate(expression, values) {
        var tokens = tokenize(String(expression));
        var index = 0;

        function peek() {
            return tokens[index];
        }

        function next() {
            if (index >= tokens.length) {
                throw new Error("Unexpected end of expression");
            }
            return tokens[index++];
        }

        function operand() {
            var token = next();
            var first = token.charAt(0);
            if (first === "'" || first === '"') {
                return { value: token.slice(1, -1) };
            }
            if (isNumber(token)) {
                return { value: token };
            }
            if (/^[A-Za-z_]/.test(token)) {
                var value = Object.prototype.hasOwnProperty.call(values, token) ? values[token] : undefined;
                return { value: value === null ? undefined : value, key: true };
            }
            throw new Error("Unexpected " + token);
        }

        function primary() {
            if (peek() === "(") {
                next();
                var inner = or();
                if (next() !== ")") {
                    throw new Error("Missing )");
                }
                return inner;
            }
            var left = operand();
            var operator = peek();
            if (["==", "!=", "<", "<=", ">", ">="].indexOf(operator) >= 0) {
                next();
                return compare(left.value, operator, operand().value);
            }
            if (!left.key) {
                throw new Error("A value needs a comparison");
            }
            return left.value !== undefined && String(left.value).trim() !== "";
        }

        function unary() {
            if (peek() === "!") {
                next();
                return !unary();
            }
            return primary();
        }

        function and() {
            var result = unary();
            while (peek() === "&&") {
                next();
                result = unary() && result;
            }
            return result;
        }

        function or() {
            var result = and();
            while (peek() === "||") {
                next();
                result = and() || result;
            }
            return result;
        }

        var result = or();
        if (index < tokens.length) {
            throw new Error("Unexpected " + tokens[index]);
        }
        return result;
    }

    return {
        matchTargetingExpression: function (expression, values) {
            var result = false;
            try {
                result = evaluate(expression, values || {});
            } catch (e) {
                result = false;
            }
            cqJClass.onMatchTargetingExpression(result);
        },

        getSupportedTargeting: function (kind) {
            var supported = (kind === undefined || kind === null) ? SUPPORTED : SUPPORTED[kind];
            cqJClass.onSupportedTargeting(supported === undefined ? "" : JSON.stringify(supported));
        }
    };
})();
