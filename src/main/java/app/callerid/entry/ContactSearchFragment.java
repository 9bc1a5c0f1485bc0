package app.callerid.entry;

import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

/**
 * Caller-id wizard step that takes the number to verify from a contact instead of typing it. It
 * goes on the parent VerificationDetailFragment's child back stack under its class name, which is
 * the tag VerifyCodeFragment pops it by when a verification fails, showing number entry instead.
 */
public class ContactSearchFragment extends BaseFragment {
}
