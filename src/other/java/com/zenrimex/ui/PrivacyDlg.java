/*
 * Shows a full-screen dialog with a hard-coded HTML privacy policy and records whether the user
 * accepts it. Accepting stores a true "is_privacy_accepted" flag in the default shared
 * preferences, sends a broadcast and dismisses the dialog. Declining finishes the host activity.
 * onDismiss reads the flag again, so any dismissal without acceptance also finishes the activity,
 * except during a configuration change. Instances are meant to come from the static factory, which
 * sets the dialog theme before the dialog is built.
 */
package com.zenrimex.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.preference.PreferenceManager;

import com.zenrimex.core.StyleIds;
import com.zenrimex.core.databinding.DialogPrivacyBinding;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * A simple [DialogFragment] subclass.
 */
public final class PrivacyDlg extends AppCompatDialogFragment {

    /**
     * Shared factory instance. The null argument only selects the marker-taking constructor.
     */
    public static final PrivacyDlg.Factory factory = new PrivacyDlg.Factory(null);

    public static final class Factory {
        private Factory() {
            super();
        }

        /**
         * The marker argument is ignored and the call delegates to the private constructor, so
         * passing null is harmless.
         */
        public Factory(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        /**
         * Arguments are an empty Bundle. Style 0 is DialogFragment.STYLE_NORMAL, paired with the
         * app's dialog theme. setStyle must run before the dialog is created, which is why it is
         * applied here rather than after showing.
         */
        public final PrivacyDlg newInstance() {
            Bundle bundle = new Bundle();
            PrivacyDlg fragment = new PrivacyDlg();
            fragment.setArguments(bundle);
            fragment.setStyle(0, StyleIds.dialogTheme);
            return fragment;
        }
    }

    /**
     * Policy markup parsed by Html.fromHtml in onCreateView. The &emsp; entities give the
     * first-line indents, and div, br and h3 tags become line breaks and styled spans in the
     * TextView.
     */
    private final String privacyHtml = "<p>&emsp;&emsp;欢迎您访问我们的产品。 <strong> ExampleApp </strong>（包括App及网站等产品提供的服务，以下简称“产品和服务”）是由 <strong>\n" +
            "    Example Corp\n" +
            "  </strong>（以下简称“我们”）开发并运营的。 确保用户的数据安全和隐私保护是我们的首要任务， 本隐私政策载明了您访问和使用我们的产品和服务时所收集的数据及其处理方式。 </p><br>\n" +
            "<div>\n" +
            " &emsp;&emsp; 请您在继续使用我们的产品前务必认真仔细阅读并确认充分理解本隐私政策全部规则和要点， 一旦您选择使用，即视为您同意本隐私政策的全部内容，同意我们按其收集和使用您的相关信息。\n" +
            "  如您在在阅读过程中，对本政策有任何疑问，可联系我们的客服咨询， 请通过 <strong> support@vendor.example </strong>或产品中的反馈方式与我们取得联系。\n" +
            "  如您不同意相关协议或其中的任何条款的，您应停止使用我们的产品和服务。 </div><br>\n" +
            "<div> &emsp;&emsp;本隐私政策帮助您了解以下内容： <div>&emsp;&emsp;一、我们如何收集和使用您的个人信息；</div>\n" +
            "  <div>&emsp;&emsp;二、我们如何存储和保护您的个人信息；</div>\n" +
            "  <div>&emsp;&emsp;三、我们如何共享、转让、公开披露您的个人信息；</div>\n" +
            "  <div> &emsp;&emsp;四、我们如何使用合作厂商SDK、Cookie 和其他追踪技术； </div><br>\n" +
            "</div>\n" +
            "<h3> 一、我们如何收集和使用您的个人信息 </h3>\n" +
            "<div> &emsp;&emsp;个人信息是指以电子或者其他方式记录的能够单独或者与其他信息，\n" +
            "  结合识别特定自然人身份或者反映特定自然人活动情况的各种信息。 我们根据《中华人民共和国网络安全法》和《信息安全技术个人信息安全规范》（GB/T 35273-2017） 以及其它相关法律法规的要求，并严格遵循正当、合法、必要的原则，\n" +
            "  出于您使用我们提供的服务和/或产品等过程中而收集和使用您的个人信息，包括但不限于电话号码、电子邮箱地址等。 </div><br>\n" +
            "<div>\n" +
            "  &emsp;&emsp;为接受我们全面的产品服务，您应首先注册一个用户账号，我们将通过它记录相关的数据。 您所提供的所有信息均来自于您本人在注册时提供，以及我们从第三方合作伙伴获取的数据。 您准备使用的账户名、密码、您本人的联系方式，\n" +
            "  我们可能通过发短信或者邮件的方式来验证您的身份是否有效。 </div><br>\n" +
            "<h3> 二、我们如何存储和保护您的个人信息 </h3>\n" +
            "<div>\n" +
            " &emsp;&emsp; 作为一般规则，我们仅在实现信息收集目的所需的时间内保留您的个人信息。 我们会在对于管理与您之间的关系严格必要的时间内保留您的个人信息 （例如，当您开立帐户，从我们的产品获取服务时）。\n" +
            "  出于遵守法律义务或为证明某项权利或合同满足适用的诉讼时效要求的目的， 我们可能需要在上述期限到期后保留您存档的个人信息，并且无法按您的要求删除。 <span>\n" +
            "    当您的个人信息对于我们的法定义务或法定时效对应的目的或档案不再必要时， 我们确保将其完全删除或匿名化。 </span>\n" +
            "</div>\n" +
            "<div>\n" +
            "  &emsp;&emsp;我们使用符合业界标准的安全防护措施保护您提供的个人信息，并加密其中的关键数据， 防止其遭到未经授权访问、公开披露、使用、修改、损坏或丢失。我们会采取一切合理可行的措施，保护您的个人信息。\n" +
            "  我们会使用加密技术确保数据的保密性；我们会使用受信赖的保护机制防止数据遭到恶意攻击。 </div>\n" +
            "<div>\n" +
            " &emsp;&emsp; 值得一提的是，为了加强对隐私数据的保护，我们在收集时就已对其进行了脱敏处理， 即使在我们自己的数据库中，也不会储存具有关联性的、明文的隐私数据。 </div><br>\n" +
            "<h3> 三、我们如何共享、转让、公开披露您的个人信息 </h3>\n" +
            "<div>\n" +
            "  &emsp;&emsp;在管理我们的日常业务活动所需要时，为追求合法利益以更好地服务客户， 我们将合规且恰当的使用您的个人信息。出于对业务和各个方面的综合考虑， 我们将在脱敏后与第三方合作伙伴分享这些数据，这些数据将同样符合他们的隐私政策，不会被随意处置。\n" +
            "</div>\n" +
            "<div>\n" +
            "  &emsp;&emsp;我们可能会根据法律法规规定，或按政府主管部门的强制性要求，对外共享您的个人信息。 在符合法律法规的前提下，当我们收到上述披露信息的请求时，我们会要求必须出具与之相应的法律文件，如传票或调查函。\n" +
            "  我们坚信，对于要求我们提供的信息，应该在法律允许的范围内尽可能保持透明。 </div>\n" +
            "<div>\n" +
            "  &emsp;&emsp;在以下情形中，共享、转让、公开披露您的个人信息无需事先征得您的授权同意： <div>&emsp;&emsp;1、与国家安全、国防安全直接相关的；</div>\n" +
            "  <div>&emsp;&emsp;2、与犯罪侦查、起诉、审判和判决执行等直接相关的；</div>\n" +
            "  <div> &emsp;&emsp;3、出于维护您或其他个人的生命、财产等重大合法权益但又很难得到本人同意的； </div>\n" +
            "  <div>&emsp;&emsp;4、您自行向社会公众公开的个人信息；</div>\n" +
            "  <div>&emsp;&emsp; 5、从合法公开披露的信息中收集个人信息的，如合法的新闻报道、政府信息公开等渠道。 </div>\n" +
            "  <div>&emsp;&emsp;6、根据个人信息主体要求签订和履行合同所必需的；</div>\n" +
            "  <div>&emsp;&emsp; 7、用于维护所提供的产品或服务的安全稳定运行所必需的，例如发现、处置产品或服务的故障； </div>\n" +
            "  <div>&emsp;&emsp;8、法律法规规定的其他情形。</div>\n" +
            "</div><br>\n" +
            "<h3> 四、我们如何使用合作厂商SDK、 Cookie 和其他追踪技术 </h3>\n" +
            "<div> &emsp;&emsp;我们的产品中可能会包含合作厂商SDK或其他类似的应用程序，如您在我们平台上使用这类由第三方提供的服务时，您同意将由其直接收集和处理您的信息（如嵌入代码、插件等形式）。<br>这些被嵌入的第三方服务可能会收集您终端用户的个人信息，且该等第三方服务均由相对应的第三方负责运营。前述服务商收集和处理信息等行为遵守其自身的隐私条款，而不是适用于本政策。为保障您的合法权益，如您发现这等SDK或其他类似的应用程序存在风险时，建议您立即终止相关操作并及时与我们取得联系。<br></div><h4>第三方公司SDK收集目的第三方政策链接备注</h4>\n" +
            "  <div>&emsp;&emsp;1、友盟移动统计SDK适用于App统计, 收集个人信息类型：设备信息（IMEI/MAC/Android ID/IDFA/OpenUDID/GUID/SIM 卡 IMSI 信息等: https://www.umeng.com/page/policy</div>\n" +
            "  <div>&emsp;&emsp;2、百度移动广告SDK: http://privacy.baidu.com/policy</div>\n" +
            "<div> &emsp;&emsp;为确保产品正常运转，我们会在您的计算机或移动设备上存储名为\n" +
            "  Cookie 的小数据文件。 Cookie 通常包含标识符、产品名称以及一些号码和字符。 借助于 Cookie，我们能够存储您的偏好或商品等数据，并用以判断注册用户是否已经登录， 提升服务和产品质量及优化用户体验。 </div>\n" +
            "<div>\n" +
            "  &emsp;&emsp;我们出于不同的目的使用各种Cookie，包括：严格必要型Cookie、性能Cookie、营销Cookie和功能Cookie。 某些Cookie可能由外部第三方提供，以向我们的产品提供其它功能。 我们不会将 Cookie\n" +
            "  用于本政策所述目的之外的任何用途。您可根据自己的偏好管理或删除 Cookie。 您可以清除计算机上或手机中保存的所有 Cookie，大部分网络浏览器都设有阻止或禁用 Cookie 的功能， 您可对浏览器进行配置。阻止或禁用\n" +
            "  Cookie 功能后，可能影响您使用或不能充分使用我们的产品和服务。 </div>";


    /**
     * Holds the inflated view binding, assigned at the end of onCreateView.
     */
    private DialogPrivacyBinding binding;


    public PrivacyDlg() {
    }

    /**
     * The flag is written before dismiss() on purpose. apply() updates the in-memory preferences
     * at once and writes to disk later, so the getBoolean in onDismiss already sees true and
     * leaves the activity running. If the order were reversed, accepting would close the activity.
     */
    private static final void onAcceptClick(PrivacyDlg fragment, View v) {
        SharedPreferences.Editor sharedPreferencesEditor = PreferenceManager.getDefaultSharedPreferences(fragment.getContext()).edit();
        sharedPreferencesEditor.putBoolean("is_privacy_accepted", true);
        sharedPreferencesEditor.apply();
        //通知
        Intent intent = new Intent("com.zenrimex.privacy.accept");
        Context context = fragment.getContext();
        if (context != null) {
            context.sendBroadcast(intent);
        }
        // Dismissing runs onDismiss, which now finds the flag set.
        fragment.dismiss();
    }

    /**
     * Declining leaves the preference untouched, so the policy is shown as not accepted again next
     * time. Nothing happens if the fragment has no host activity.
     */
    private static final void onDeclineClick(PrivacyDlg fragment, View v) {
        Activity activity = fragment.getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        DialogPrivacyBinding bind = DialogPrivacyBinding.inflate(inflater, container, false);
        // The lambdas pass this fragment into the static handlers, which read the context and
        // activity through it at click time.
        bind.acceptButton.setOnClickListener(view -> onAcceptClick(this, view));
        bind.declineButton.setOnClickListener(view -> onDeclineClick(this, view));
        // The two-argument fromHtml with FROM_HTML_MODE_COMPACT exists only from API 24 (N). Older
        // devices fall back to the single-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            bind.privacyText.setText(Html.fromHtml(privacyHtml, Html.FROM_HTML_MODE_COMPACT));
        } else {
            bind.privacyText.setText(Html.fromHtml(privacyHtml));
        }
        // Lets the TextView scroll its own long text inside the fixed-size dialog layout.
        bind.privacyText.setMovementMethod(new ScrollingMovementMethod());
        this.binding = bind;
        ConstraintLayout b = bind.getRoot();
        return b;
    }

    @Override
    public void onStart() {
        // The dialog window's layout is set after super.onStart(), once the dialog is shown; a
        // size set earlier can be replaced by the window's default layout.
        super.onStart();
        Dialog dlg = getDialog();
        if (dlg != null) {
            Window window = dlg.getWindow();
            if (window != null) {
                // -1 is ViewGroup.LayoutParams.MATCH_PARENT, so the dialog fills the screen in
                // width and height.
                window.setLayout(-1, -1);
            }
        }

    }

    // Leaving the dialog without accepting closes the host activity.
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The default of false treats a missing flag as not accepted. This covers dismissal by
        // back press or an outside touch as well as the decline path.
        boolean b = preferences.getBoolean("is_privacy_accepted", false);
        if (!b) {
            Activity activity = getActivity();
            // During a rotation isChangingConfigurations() is true and the dialog is torn down
            // only to be recreated, so the activity is kept alive. A null activity means the
            // fragment is already detached.
            if (activity != null && !activity.isChangingConfigurations()) {
                activity.finish();
            }
        }
    }
}
