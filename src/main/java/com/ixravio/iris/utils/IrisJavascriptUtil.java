/*
 * Builds JavaScript snippets for a WebView page. One snippet fills the login username field, one
 * sends that field's value back through Android.grabUsername, and one makes every file input show
 * Android.displayToast and hides the addAnotherAttachment element. Caller values are escaped
 * before String.format places them inside single-quoted literals.
 */
package com.ixravio.iris.utils;

public class IrisJavascriptUtil {

    private static final String set_username_js = "document.getElementById('id_login_username').value = '%s';\n";
    private static final String grab_username_js = "Android.grabUsername(document.getElementById('id_login_username').value);\n";
    private static final String hide_file_upload_js = "var inputs = document.getElementsByTagName('input');\n"
            + "if (inputs.length > 0) {\n"
            + "  for (index in inputs) {\n"
            + "    if (inputs[index].type == 'file') {\n"
            + "      inputs[index].onclick = function() { Android.displayToast('%s') };\n"
            + "    }\n"
            + "  }\n"
            + "}\n"
            + "document.getElementById('addAnotherAttachment').hidden=true;\n";

    public static String getSetUsernameJs(final String username) {
        return String.format(set_username_js, escapeJsString(username));
    }

    public static String getGrabUsernameJs() {
        return grab_username_js;
    }

    public static String getHideFileUploadJs(final String toastMessage) {
        return String.format(hide_file_upload_js, escapeJsString(toastMessage));
    }

    // Escapes a value so it stays inside a single-quoted JavaScript string literal
    private static String escapeJsString(final String value) {
        // A null value stays null, so String.format writes the text null into the script.
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first, so the backslashes added after them are not doubled
        // again; for example it's becomes it\'s.
        return value.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }
}
