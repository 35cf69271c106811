package ca.lanrazo.cam.operation.selector;

import java.util.regex.Pattern;

/** Glob → regex matching for {@code *}/{@code ?}; a {@code /regex/} pattern matches as a raw Java regex. */
final class GlobMatcher {
    private GlobMatcher() {}

    static boolean matches(String pattern, String value) {
        // A pattern counts as a regex only when it both starts and ends with a slash, so "/" alone
        // or "/abc" is treated as a glob.
        String regex = unwrapRegex(pattern);
        return regex != null ? regexMatches(regex, value) : globMatches(pattern, value);
    }

    /** The inner regex of a {@code /.../} pattern, or {@code null} for an ordinary glob. Requires length ≥ 2. */
    private static String unwrapRegex(String pattern) {
        int n = pattern.length();
        return n >= 2 && pattern.charAt(0) == '/' && pattern.charAt(n - 1) == '/'
            ? pattern.substring(1, n - 1) : null;
    }

    private static boolean regexMatches(String regex, String value) {
        // The whole value must match, not a substring, and case is ignored, as with globs.
        return Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(value).matches();
    }

    private static boolean globMatches(String glob, String value) {
        StringBuilder re = new StringBuilder();
        for (int i = 0; i < glob.length(); i++) {
            char c = glob.charAt(i);
            switch (c) {
                case '*' -> re.append(".*");
                case '?' -> re.append('.');
                // Every other character is quoted, so regex metacharacters such as '.' or '['
                // match literally in a glob; for example "a.b*" becomes a quoted 'a', quoted '.',
                // quoted 'b', then ".*".
                default  -> re.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE).matcher(value).matches();
    }
}
