/*
 * Phone sign-in: an 11-digit number starting with 1 is sent to the sign-in service, and the token
 * it hands back is kept in UserPrefs with the number. The caller gets RESULT_OK with
 * extra_login_success = true; a wrong number or a refusal shows a toast and stays on the screen.
 */
package com.solnotro.carerecord.ui.login

import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.solnotro.carerecord.R
import com.solnotro.carerecord.util.UserPrefs
import signin.SignInService

class LoginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        findViewById<android.view.View>(R.id.btn_login).setOnClickListener { onLogin() }
    }

    private fun onLogin() {
        val phone = findViewById<EditText>(R.id.et_phone).text.toString().trim()
        if (!Regex("1\\d{10}").matches(phone)) {
            Toast.makeText(this, R.string.login_phone_invalid, Toast.LENGTH_SHORT).show()
            return
        }
        val token = SignInService.signIn(phone)
        if (token == null) {
            Toast.makeText(this, R.string.login_failed, Toast.LENGTH_SHORT).show()
            return
        }
        UserPrefs.saveLogin(phone, token)
        setResult(RESULT_OK, Intent().putExtra("extra_login_success", true))
        finish()
    }
}
