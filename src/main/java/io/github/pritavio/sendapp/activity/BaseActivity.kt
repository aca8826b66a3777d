/*
 * Open base activity that AppListActivity extends; it adds nothing to AppCompatActivity.
 */
package io.github.pritavio.sendapp.activity

import androidx.appcompat.app.AppCompatActivity

open class BaseActivity : AppCompatActivity()
