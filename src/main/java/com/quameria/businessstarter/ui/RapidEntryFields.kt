package com.quameria.businessstarter.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

// ───────────────────────────────────────────────────────────────────────────
// Shared entry fields for the rapid-entry screens.
//
// MoneyInput — the field holds the raw entry and shows it formatted through
// a visual transformation from [MoneyEntry.display]; what's reported to the
// caller is the canonical string from [MoneyEntry.canonical]. Formatting is
// done as a transformation of the value rather than by reformatting inside
// the change callback. The cursor mapping lives in [DigitOffset]. On focus
// loss an entry containing '.' is normalised through its canonical form.
//
// DateInput — numeric-only, no separators typed by the user: up to eight
// digits are kept and shown through [DateEntry.displayDigits]; the caller
// receives [DateEntry.canonical] of them. A complete entry that isn't a
// valid date marks the field as an error.
//
// Both fields are always single-line.
// ───────────────────────────────────────────────────────────────────────────

/** Money entry. String in, string out (canonical form). */
@Composable
fun MoneyInput(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    singleLine: Boolean = true,
    supporting: String? = null,
    enabled: Boolean = true,
) {
    // Kept across configuration changes. It starts from the caller's canonical value, not from
    // what the user typed.
    var raw by rememberSaveable { mutableStateOf(MoneyEntry.fromCanonical(value)) }
    // Only overwrite raw when the incoming value differs from what raw already reports. Each edit
    // sends its canonical form to the caller, who passes it back as value, so a plain reset here
    // would wipe out an entry still being typed.
    LaunchedEffect(value) {
        if (!MoneyEntry.same(MoneyEntry.canonical(raw), value)) {
            raw = MoneyEntry.fromCanonical(value)
        }
    }
    // Reformat the stored raw entry on the field into the display view.
    // The offset map keeps the cursor at the logical digit position.
    val transformation = remember {
        VisualTransformation { source ->
            val shown = MoneyEntry.display(source.text)
            // The field holds raw, so the cursor positions the IME reports are in raw terms.
            // DigitOffset maps them to and from the formatted text.
            TransformedText(AnnotatedString(shown), DigitOffset(source.text, shown))
        }
    }
    // With no supporting text the slot is null, so the field has no space reserved under it.
    val supportingText: (@Composable () -> Unit)? = supporting?.let { text -> { Text(text) } }
    // A blank placeholder becomes null, so no placeholder slot is drawn.
    val placeholderText: (@Composable () -> Unit)? = placeholder.takeIf(String::isNotBlank)?.let { text -> { Text(text) } }
    OutlinedTextField(
        value = raw,
        onValueChange = { entered ->
            MoneyEntry.clean(entered)?.let {
                raw = it
                onValueChange(MoneyEntry.canonical(it))
            }
        },
        modifier = modifier
            .fillMaxWidth()
            .onFocusChanged { state ->
                if (
                    !state.isFocused &&
                    raw.contains('.')
                ) raw = MoneyEntry.fromCanonical(MoneyEntry.canonical(raw))
            },
        enabled = enabled,
        label = { Text(label) },
        placeholder = placeholderText,
        prefix = { Text("$") },
        supportingText = supportingText,
        visualTransformation = transformation,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        singleLine = true,
    )
}

/** DD/MM/YYYY numeric-only entry; "/" inserted automatically. String in, string out (canonical date). */
@Composable
fun DateInput(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "DD/MM/AAAA",
    singleLine: Boolean = true,
    supporting: String? = null,
    enabled: Boolean = true,
) {
    var digits by rememberSaveable { mutableStateOf(DateEntry.fromCanonical(value)) }
    LaunchedEffect(value) {
        // Plain equality here, so any caller value that differs from the digits' canonical form
        // resets them.
        if (DateEntry.canonical(digits) != value) {
            digits = DateEntry.fromCanonical(value)
        }
    }
    // Only a full eight-digit entry is checked, so partial input is never flagged as an error.
    val invalid = digits.length == 8 && !DateEntry.valid(digits)
    val transformation = remember {
        VisualTransformation { source ->
            val shown = DateEntry.displayDigits(source.text)
            TransformedText(AnnotatedString(shown), DigitOffset(source.text, shown))
        }
    }
    val supportingText: (@Composable () -> Unit)? = when {
        invalid -> { { } }
        supporting != null -> { { Text(supporting) } }
        else -> null
    }
    // Every keystroke reports the canonical form of the digits, including partial entries of fewer
    // than eight digits.
    OutlinedTextField(
        value = digits,
        onValueChange = { entered ->
            val next = entered.filter(Char::isDigit).take(8)
            digits = next
            onValueChange(DateEntry.canonical(next))
        },
        modifier = modifier.fillMaxWidth(),
        enabled = enabled,
        label = { Text(label.replace(" · AAAA-MM-DD", "").replace("AAAA-MM-DD", "DD/MM/AAAA")) },
        placeholder = { Text(placeholder) },
        supportingText = supportingText,
        isError = invalid,
        visualTransformation = transformation,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        singleLine = true,
    )
}

/** A [MoneyInput] with the default layout options. */
@Composable
fun FoodMoney(label: String, value: String, onChange: (String) -> Unit, enabled: Boolean = true) {
    MoneyInput(
        label = label,
        value = value,
        onValueChange = onChange,
        enabled = enabled,
    )
}
