/*
 * Provides the account-flow screens: sign-in, sign-up, a picker for choosing or deleting a child
 * profile, and a form for adding a child. The sign-in and sign-up forms keep every field in a
 * remembered MutableState holder. They pass those holders, not just their values, to performSignIn
 * or performSignUp inside a coroutine, so those functions can update the loading flag and error
 * text. The picker lists store.children() and rereads it whenever ChildrenBus.revision changes.
 * The add form writes a new child with a random UUID, makes it active, launches linkNewChildren
 * and pops back. The picker and the add form show ComingSoon instead of their content when no
 * store is provided.
 */
package com.lordavan.littlescholars.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lordavan.littlescholars.LocalActiveChildId
import com.lordavan.littlescholars.LocalSetActiveChild
import com.lordavan.littlescholars.LocalStore
import com.lordavan.littlescholars.Nav
import com.lordavan.littlescholars.Screen
import com.lordavan.littlescholars.content.AccountGrades
import com.lordavan.littlescholars.content.Avatars
import com.lordavan.littlescholars.data.ChildrenBus
import com.lordavan.littlescholars.ui.BigButton
import com.lordavan.littlescholars.ui.GhostButton
import com.lordavan.littlescholars.ui.Ink
import com.lordavan.littlescholars.ui.Lang
import com.lordavan.littlescholars.ui.LocalStrings
import com.lordavan.littlescholars.ui.LocalTheme
import com.lordavan.littlescholars.ui.PasswordField
import com.lordavan.littlescholars.ui.SectionLabel
import com.lordavan.littlescholars.ui.SoftCard
import com.lordavan.littlescholars.ui.Space
import com.lordavan.littlescholars.ui.StarRow
import com.lordavan.littlescholars.ui.LocalLang
import java.util.UUID
import kotlin.math.min
import kotlinx.coroutines.launch

/**
 * Sign-in form whose submit button is enabled only when both fields are non-blank and no request
 * is running; the actual request runs in performSignIn on the screen's coroutine scope.
 */
@Composable
fun SignInScreen(nav: Nav) {
    val spec = LocalTheme.current
    val t = LocalStrings.current
    val context = LocalContext.current
    val store = LocalStore.current
    val scope = rememberCoroutineScope()
    // Each field is kept both as a holder and as a delegated var: the var gives concise reads and
    // writes in the UI, and the holder object is what gets handed to performSignIn.
    val emailState = remember { mutableStateOf("") }
    var email by emailState
    val passwordState = remember { mutableStateOf("") }
    var password by passwordState
    val loadingState = remember { mutableStateOf(false) }
    var loading by loadingState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState

    Column(Modifier.fillMaxSize()) {
        TopBar(t.signIn, onBack = { nav.back() })
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(Space.lg),
            verticalArrangement = Arrangement.spacedBy(Space.md),
        ) {
            // Typing in the email field also clears the shown error, so a message from a failed
            // attempt disappears as soon as the user edits.
            OutlinedTextField(
                value = email, onValueChange = { email = it; error = null },
                label = { Text(t.emailLabel) }, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next),
                modifier = Modifier.fillMaxWidth(),
            )
            PasswordField(password, { password = it; error = null }, t.passwordLabel)
            error?.let { Text(it, color = Ink.error, fontSize = 13.sp) }
            Spacer(Modifier.height(Space.md))
            // The button stays disabled while a request is running, which blocks a second submit.
            // loading is set before the launch so the label switches to "…" at once. performSignIn
            // gets the loading and error states to clear it or report an error.
            BigButton(
                if (loading) "…" else t.signIn,
                enabled = !loading && email.isNotBlank() && password.isNotBlank(),
                onClick = {
                    loading = true; error = null
                    scope.launch {
                        // performSignIn receives the same scope, the nav and all four holders; the
                        // UI reflects whatever it writes into loadingState and errorState on the
                        // next recomposition.
                        performSignIn(context, store, scope, nav, emailState, passwordState,
                            loadingState, errorState)
                    }
                },
            )
            Spacer(Modifier.height(Space.sm))
            // Switches to the sign-up screen; that screen offers the reverse link back to SignIn.
            GhostButton(t.needAccount, onClick = { nav.go(Screen.SignUp) })
            Spacer(Modifier.height(Space.xxl))
        }
    }
}

/**
 * Sign-up form built on the same holder pattern as SignInScreen, with an extra name field that is
 * passed to performSignUp but is not needed to enable the button.
 */
@Composable
fun SignUpScreen(nav: Nav) {
    val t = LocalStrings.current
    val context = LocalContext.current
    val store = LocalStore.current
    val scope = rememberCoroutineScope()
    val nameState = remember { mutableStateOf("") }
    var name by nameState
    val emailState = remember { mutableStateOf("") }
    var email by emailState
    val passwordState = remember { mutableStateOf("") }
    var password by passwordState
    val loadingState = remember { mutableStateOf(false) }
    var loading by loadingState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState

    Column(Modifier.fillMaxSize()) {
        TopBar(t.signUp, onBack = { nav.back() })
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(Space.lg),
            verticalArrangement = Arrangement.spacedBy(Space.md),
        ) {
            // Name edits do not reset the error; only email and password edits do.
            OutlinedTextField(
                value = name, onValueChange = { name = it },
                label = { Text(t.nameLabel) }, singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = email, onValueChange = { email = it; error = null },
                label = { Text(t.emailLabel) }, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next),
                modifier = Modifier.fillMaxWidth(),
            )
            PasswordField(password, { password = it; error = null }, t.passwordLabel)
            // This hint matches the enable rule below: a 7-character password keeps the button
            // disabled, and 8 characters enables it. The text is Urdu when the current language is
            // UR.
            Text(
                if (LocalLang.current == Lang.UR) "کم از کم 8 حروف" else "At least 8 characters",
                color = Ink.faint, fontSize = 12.sp,
            )
            error?.let { Text(it, color = Ink.error, fontSize = 13.sp) }
            Spacer(Modifier.height(Space.md))
            // password.length counts every character, spaces included, so eight spaces satisfy
            // this check even though the email check uses isNotBlank.
            BigButton(
                if (loading) "…" else t.createAccount,
                enabled = !loading && email.isNotBlank() && password.length >= 8,
                onClick = {
                    loading = true; error = null
                    scope.launch {
                        performSignUp(context, store, scope, nav, emailState, passwordState, nameState,
                            loadingState, errorState)
                    }
                },
            )
            Spacer(Modifier.height(Space.sm))
            GhostButton(t.alreadyHaveAccount, onClick = { nav.go(Screen.SignIn) })
            Spacer(Modifier.height(Space.xxl))
        }
    }
}

/**
 * Lists child profiles as tappable cards. Tapping a card makes that child active and goes home,
 * and each card has a two-step delete control.
 */
@Composable
fun ChildPickerScreen(nav: Nav) {
    val spec = LocalTheme.current
    val t = LocalStrings.current
    val lang = LocalLang.current
    val store = LocalStore.current
    val setActiveChild = LocalSetActiveChild.current
    val activeId = LocalActiveChildId.current
    // Returning early here means none of the remember calls below run while the store is null.
    if (store == null) { ComingSoon(); return }
    // Read so the list recomposes whenever the stored children change.
    ChildrenBus.revision.intValue
    // The list is fetched again on every recomposition, so it always reflects the store at the
    // time of the last revision bump.
    val children = store.children()
    // Holds the id of the single child whose confirm-delete pill is showing, or null when none is.
    // Because it holds one id, at most one row is in the confirm state at a time.
    val confirmDeleteIdState = remember { mutableStateOf<String?>(null) }
    val confirmDeleteId by confirmDeleteIdState

    Column(Modifier.fillMaxSize()) {
        TopBar(t.whoIsPlaying, onBack = { nav.back() })
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(Space.lg),
            verticalArrangement = Arrangement.spacedBy(Space.md),
        ) {
            children.forEach { child ->
                val stars = store.totalStarsForChild(child.id)
                // Makes this child active before navigating home, so the home screen composes with
                // the new id.
                SoftCard(onClick = { setActiveChild(child.id); nav.home() }) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The currently active child's avatar tile gets a primary tint at 18%
                        // alpha; all other tiles use the hairline colour.
                        Box(
                            Modifier.size(52.dp).clip(RoundedCornerShape(16.dp))
                                .background(if (child.id == activeId) spec.primary.copy(alpha = 0.18f) else Ink.hairline),
                            contentAlignment = Alignment.Center,
                        ) { Text(Avatars.emoji(child.avatar), fontSize = 28.sp) }
                        Spacer(Modifier.width(Space.md))
                        Column(Modifier.weight(1f)) {
                            Text(child.name, color = Ink.text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                            Text(AccountGrades.label(child.grade), color = Ink.muted, fontSize = 12.sp)
                        }
                        // Caps the row display at three stars: 7 stars shows 3, and 2 stars shows
                        // 2.
                        StarRow(min(stars, 3), size = 14)
                        Spacer(Modifier.width(Space.sm))
                        // Inline delete: first tap asks to confirm, second actually deletes.
                        if (confirmDeleteId == child.id) {
                            // The confirm pill's handler receives the store, the child, the
                            // current active id, the active-child setter and the confirm holder.
                            Box(
                                Modifier.clip(RoundedCornerShape(50)).background(Ink.errorSoft)
                                    .clickable(onClick = DeleteChildConfirmed(store, child, activeId, setActiveChild, confirmDeleteIdState))
                                    .padding(horizontal = 12.dp, vertical = 6.dp),
                            ) { Text(t.deleteProfile, color = Ink.error, fontSize = 11.sp, fontWeight = FontWeight.Bold) }
                        } else {
                            // The ✕ handler receives the child and the confirm holder; the pill
                            // above appears only for the row whose id matches confirmDeleteId.
                            Box(
                                Modifier.size(32.dp).clip(RoundedCornerShape(50))
                                    .clickable(onClick = ConfirmDeleteChildSelected(child, confirmDeleteIdState)),
                                contentAlignment = Alignment.Center,
                            ) { Text("✕", color = Ink.faint, fontSize = 14.sp, fontWeight = FontWeight.Bold) }
                        }
                    }
                }
            }
            // Opens AddChildScreen, which sets its new child active and pops back here.
            SoftCard(onClick = { nav.go(Screen.AddChild) }) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(t.addProfile, color = spec.primary, fontSize = 16.sp,
                        fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
                        modifier = Modifier.weight(1f))
                }
            }
            // "Play without a profile" clears the active child.
            if (activeId != null) {
                Spacer(Modifier.height(Space.sm))
                // Shown only while some child is active; it passes null to the setter and returns
                // home.
                GhostButton(
                    if (lang == Lang.UR) "بغیر پروفائل کھیلیں" else "Play without a profile",
                    onClick = { setActiveChild(null); nav.home() },
                )
            }
            Spacer(Modifier.height(Space.xxl))
        }
    }
}

/**
 * Form for creating a child profile with a name of up to 24 characters, an avatar and a grade.
 * Saving stores the child and makes it active immediately.
 */
@Composable
fun AddChildScreen(nav: Nav) {
    val spec = LocalTheme.current
    val t = LocalStrings.current
    val context = LocalContext.current
    val store = LocalStore.current
    val setActiveChild = LocalSetActiveChild.current
    val scope = rememberCoroutineScope()
    if (store == null) { ComingSoon(); return }

    // The name is a plain delegated var because only this composable reads it. Avatar and grade
    // keep their holders, because the selection handlers below are given those holders.
    var name by remember { mutableStateOf("") }
    // Both selections default to the first entry of their list, so a valid avatar and grade are
    // always set even if the user never taps one.
    val avatarState = remember { mutableStateOf(Avatars.ALL.first().id) }
    val gradeState = remember { mutableStateOf(AccountGrades.ALL.first().id) }
    val avatar by avatarState
    val grade by gradeState

    Column(Modifier.fillMaxSize()) {
        TopBar(t.addProfile, onBack = { nav.back() })
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(Space.lg),
            verticalArrangement = Arrangement.spacedBy(Space.lg),
        ) {
            OutlinedTextField(
                value = name,
                onValueChange = { if (it.length <= 24) name = it },
                label = { Text(t.childNameLabel) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            SectionLabel(t.pickAvatarLabel)
            FlowRowSimple {
                for (a in Avatars.ALL) {
                    // Selection is matched by id, so the highlight follows avatarState whichever
                    // handler changed it.
                    val selected = a.id == avatar
                    Box(
                        Modifier.size(56.dp).clip(RoundedCornerShape(16.dp))
                            .background(if (selected) spec.primary.copy(alpha = 0.18f) else Ink.hairline)
                            .border(if (selected) 2.dp else 0.dp, spec.primary, RoundedCornerShape(16.dp))
                            .clickable(onClick = AddChildAvatarSelected(a, avatarState)),
                        contentAlignment = Alignment.Center,
                    ) { Text(a.emoji, fontSize = 26.sp) }
                }
            }
            SectionLabel(t.pickGradeLabel)
            FlowRowSimple {
                for (g in AccountGrades.ALL) {
                    val selected = g.id == grade
                    Box(
                        Modifier.clip(RoundedCornerShape(14.dp))
                            .background(if (selected) spec.primary else spec.primary.copy(alpha = 0.10f))
                            .clickable(onClick = AddChildGradeSelected(g, gradeState))
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                    ) {
                        Text(g.label,
                            color = if (selected) Color.White else Ink.text,
                            fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
            Spacer(Modifier.height(Space.md))
            // The button is enabled once the name has any non-whitespace character; the stored
            // name is trimmed, so "  Ali " is saved as "Ali".
            BigButton(
                t.saveProfile, enabled = name.isNotBlank(),
                onClick = {
                    val id = UUID.randomUUID().toString()
                    store.upsertChild(id, name.trim(), avatar, grade, 2, false, false, System.currentTimeMillis())
                    setActiveChild(id)
                    scope.launch { linkNewChildren(context, store) }
                    nav.back()
                },
            )
            Spacer(Modifier.height(Space.xxl))
        }
    }
}

/**
 * Wraps FlowRow at full width with small spacing on both axes, so avatar tiles and grade chips
 * wrap onto new lines instead of overflowing the row.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FlowRowSimple(content: @Composable () -> Unit) {
    FlowRow(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(Space.sm),
        verticalArrangement = Arrangement.spacedBy(Space.sm),
    ) { content() }
}
