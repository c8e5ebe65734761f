package com.app.gdca;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;

/** Account jobs: log in, and the checks and refusals on the way. */
public class AccountTest extends AppTest {
    @Test
    public void memberLogsInToMainWithPosts() {
        Activity main = login(MEMBER, MEMBER_PASSWORD);
        assertEquals(ActivityMain.class, main.getClass());
        android.support.v7.widget.RecyclerView list = main.findViewById(R.id.rvPosting);
        waitFor("the server's posts", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
    }

    @Test
    public void loginChecksAndRefusals() {
        Activity login = start(ActivityLogin.class);
        click(login, R.id.btnLogin);
        assertEquals(login.getString(R.string.txt_err_email), snackbarText(login));
        type(login, R.id.etEmail, "not-an-email");
        click(login, R.id.btnLogin);
        assertEquals(login.getString(R.string.txt_err_valid_email), snackbarText(login));
        type(login, R.id.etEmail, MEMBER);
        click(login, R.id.btnLogin);
        assertEquals(login.getString(R.string.txt_err_password), snackbarText(login));
        type(login, R.id.etPassword, "wrong");
        click(login, R.id.btnLogin);
        waitFor("the server's refusal", () -> dialogMessage() != null);
    }
}
