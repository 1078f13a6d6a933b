/*
 * Shows a modal privacy-policy consent dialog and a preview of it, with the policy body given as
 * an HTML string and drawn by a classic TextView. PrivacyDialog lays out a title, a scrolling body
 * and two buttons inside a rounded card. It sends every way of leaving to the two callbacks it
 * receives: the exit button and any dismiss request go to onDisagree, and the agree button goes to
 * onAgree. HtmlText bridges Compose and the View system. It builds a TextView once, picks a text
 * colour from the current night-mode setting, and converts the HTML into styled text on each
 * update. The dialog holds no state of its own, so the caller decides whether it stays on screen.
 */
package com.zenrimex.cnportable

import android.content.res.Configuration.UI_MODE_NIGHT_MASK
import android.content.res.Configuration.UI_MODE_NIGHT_YES
import android.util.Log
import android.widget.TextView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.core.text.HtmlCompat
import com.zenrimex.core.ui.theme.PCRemoteAndroidTheme

/**
 * Stateless consent dialog that shows the policy and reports the user's choice through the two
 * callbacks. It is shown for as long as the caller keeps composing it, so the caller hides it by
 * no longer calling it.
 */
@Composable
fun PrivacyDialog(
    onDisagree: () -> Unit,
    onAgree: () -> Unit
) {
    // With default DialogProperties, back presses and taps outside the window call
    // onDismissRequest. Wiring that to onDisagree makes those gestures mean the same as pressing
    // the exit button.
    Dialog(onDismissRequest = onDisagree) {
        // Draw a rectangle shape with rounded corners inside the dialog
        Card(
            modifier = Modifier.fillMaxSize(),
            shape = RoundedCornerShape(16.dp) // 设置圆角
        ) {
            // The title, body and button row are weighted 1, 10 and 1. After the two dividers take
            // their fixed height, the remaining height is split into twelfths. For example, 480dp
            // left over gives a 40dp title, a 400dp body and a 40dp button row.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(16.dp),
                verticalArrangement = Arrangement.SpaceBetween // 使文本内容和按钮分布在弹窗上下
            ) {
                // weight reserves the title's share of height, and wrapContentSize then centres
                // the text inside that slot instead of leaving it pinned to the top.
                Text(
                    modifier = Modifier
                        .weight(1f)
                        .wrapContentSize(Alignment.Center),
                    text = "隐私政策",
                    style = MaterialTheme.typography.titleLarge,
                    textAlign = TextAlign.Center,
                )
                // Adds 6dp above and below the line to separate the title from the policy body.
                HorizontalDivider(
                    modifier = Modifier.padding(
                        horizontal = 0.dp,
                        vertical = 6.dp
                    )
                )
                // verticalScroll sits on the AndroidView's modifier, so the TextView is measured
                // with unbounded height and the whole body scrolls as one Compose container inside
                // its weighted slot. rememberScrollState keeps the scroll position across
                // recompositions. The HTML parser collapses runs of whitespace, so the source
                // indentation does not show in the rendered text.
                HtmlText(
                    modifier = Modifier
                        .weight(10f)
                        .verticalScroll(rememberScrollState()),
                    html = """<div data-v-ad817de0="" class="v-card__title text-h4 my-4 mx-2">示例远程控制软件 隐私政策</div>
                    <div data-v-ad817de0="" class="ml-6 mr-2 text-body-1 mb-4" style="text-indent: 2em;"> 欢迎您访问我们的产品。 <strong data-v-ad817de0=""> 示例远程控制软件 </strong>（包括App及网站等产品提供的服务，以下简称“产品和服务”）是由 <strong data-v-ad817de0=""> 示例科技有限公司 </strong>（以下简称“我们”）开发并运营的。 确保用户的数据安全和隐私保护是我们的首要任务， 本隐私政策载明了您访问和使用我们的产品和服务时所收集的数据及其处理方式。 </div>
                    <div data-v-ad817de0="" class="ml-6 mr-2 text-body-1 mb-4" style="text-indent: 2em;"> 请您在继续使用我们的产品前务必认真仔细阅读并确认充分理解本隐私政策全部规则和要点， 一旦您选择使用，即视为您同意本隐私政策的全部内容，同意我们按其收集和使用您的相关信息。 如您在在阅读过程中，对本政策有任何疑问，可联系我们的客服咨询， 请通过 <strong data-v-ad817de0=""> support@vendor.example </strong>或产品中的反馈方式与我们取得联系。 如您不同意相关协议或其中的任何条款的，您应停止使用我们的产品和服务。 </div>
                    <div data-v-ad817de0="" class="ml-6 mr-2 text-body-1 mb-4" style="text-indent: 2em;"> 本隐私政策帮助您了解以下内容： <div data-v-ad817de0="" class="mt-2">一、我们如何收集和使用您的个人信息；</div>
                        <div data-v-ad817de0="">二、我们在APP中使用的敏感权限；</div>
                        <div data-v-ad817de0="">三、传感器数据收集声明；</div>
                        <div data-v-ad817de0="">四、我们如何存储和保护您的个人信息；</div>
                        <div data-v-ad817de0="">五、我们如何共享、转让、公开披露您的个人信息；</div>
                        <div data-v-ad817de0=""> 六、我们如何使用 Cookie 和其他追踪技术； </div>
                        <div data-v-ad817de0=""> 七、我们使用的第三方SDK； </div>
                        <!---->
                    </div>
                    <div data-v-ad817de0="" class="ml-6 mr-2  text-h6 mb-4"> 一、我们如何收集和使用您的个人信息 </div>
                    <div data-v-ad817de0="" class="ml-6 mr-2 text-body-1 mb-4" style="text-indent: 2em;"> 个人信息是指以电子或者其他方式记录的能够单独或者与其他信息， 结合识别特定自然人身份或者反映特定自然人活动情况的各种信息。 我们根据《中华人民共和国网络安全法》和《信息安全技术个人信息安全规范》（GB/T 35273-2017） 以及其它相关法律法规的要求，并严格遵循正当、合法、必要的原则， 出于您使用我们提供的服务和/或产品等过程中而收集和使用您的个人信息，包括但不限于IP地址、电话号码、电子邮箱地址、偏好及兴趣等。 </div>
                    <div data-v-ad817de0="" class="ml-6 mr-2 text-body-1 mb-4" style="text-indent: 2em;"> 为接受我们全面的产品服务，您应首先注册一个用户账号，我们将通过它记录相关的数据。 您所提供的所有信息均来自于您本人在注册时提供，以及我们从第三方合作伙伴获取的数据。 您准备使用的账户名、密码、您本人的联系方式， 我们可能通过发短信或者邮件的方式来验证您的身份是否有效。 </div>
                    <!---->
<div data-v-ad817de0="" class="ml-6 mr-2  text-h6 mb-4"> 二、我们在APP中使用的敏感权限； </div><div data-v-ad817de0="" class="ml-6 mr-2 text-body-1 mb-4" style="text-indent: 2em;"> 1、获取定位<div data-v-ad817de0="" class="ml-6 mr-2 text-body-1" style="text-indent: 4em;"> 权限功能说明：扫描蓝牙设备时需要此权限</div><div data-v-ad817de0="" class="ml-6 mr-2 text-body-1" style="text-indent: 4em;">使用场景与目的：仅用于手机想要通过蓝牙连接电脑时，因为蓝牙具有定位功能，所以需要此权限，但App不会获取位置信息</div> </div><div data-v-ad817de0="" class="ml-6 mr-2 text-body-1 mb-4" style="text-indent: 2em;"> 2、拍摄照片和视频<div data-v-ad817de0="" class="ml-6 mr-2 text-body-1" style="text-indent: 4em;"> 权限功能说明：使用拍摄照片和视频、完成扫描二维码</div><div data-v-ad817de0="" class="ml-6 mr-2 text-body-1" style="text-indent: 4em;">使用场景与目的：用于扫描电脑端生成的二维码，建立连接</div></div><div data-v-ad817de0="" class="ml-6 mr-2 text-body-1 mb-4" style="text-indent: 2em;"> 3、获取手机信息<div data-v-ad817de0="" class="ml-6 mr-2 text-body-1" style="text-indent: 4em;"> 权限功能说明：提供读取手机设备标识等信息，请您放心该权限无法监听、获取您的任何通话内容与信息</div><div data-v-ad817de0="" class="ml-6 mr-2 text-body-1" style="text-indent: 4em;">使用场景与目的：仅用于统计流量信息</div></div><div data-v-ad817de0="" class="ml-6 mr-2 text-body-1 mb-4" style="text-indent: 2em;"> 4、录音<div data-v-ad817de0="" class="ml-6 mr-2 text-body-1" style="text-indent: 4em;"> 权限功能说明：使用麦克风录制音频</div><div data-v-ad817de0="" class="ml-6 mr-2 text-body-1" style="text-indent: 4em;">使用场景与目的：将手机麦克风获取的音频串流至电脑播放</div></div><div data-v-ad817de0="" class="ml-6 mr-2 text-body-1 mb-4" style="text-indent: 2em;"> 5、读取或写入手机存储<div data-v-ad817de0="" class="ml-6 mr-2 text-body-1" style="text-indent: 4em;"> 权限功能说明：提供读取手机储存空间内数据的功能</div><div data-v-ad817de0="" class="ml-6 mr-2 text-body-1" style="text-indent: 4em;">使用场景与目的：可以在电脑和手机间传输和管理文件</div></div><div data-v-ad817de0="" class="ml-6 mr-2  text-h6 mb-4"> 三、传感器数据收集声明； </div><p><strong>收集目的：</strong>使用传感器数据以提供精准控制、位置服务和优化性能。</p><p><strong>收集方式：</strong>通过设备API接口，用户启用相关功能时开始收集数据。</p><p><strong>收集范围：</strong>包括加速度计传感器、陀螺仪传感器、和磁力计传感器。</p><p><strong>用户控制：</strong>用户可在设备设置中管理传感器数据访问权限。</p>                    <div data-v-ad817de0="" class="ml-6 mr-2  text-h6 mb-4"> 四、我们如何存储和保护您的个人信息 </div>
                    <div data-v-ad817de0="" class="ml-6 mr-2 text-body-1 mb-4" style="text-indent: 2em;"> 作为一般规则，我们仅在实现信息收集目的所需的时间内保留您的个人信息。 我们会在对于管理与您之间的关系严格必要的时间内保留您的个人信息 （例如，当您开立帐户，从我们的产品获取服务时）。 出于遵守法律义务或为证明某项权利或合同满足适用的诉讼时效要求的目的， 我们可能需要在上述期限到期后保留您存档的个人信息，并且无法按您的要求删除。 <span data-v-ad817de0=""> 当您的个人信息对于我们的法定义务或法定时效对应的目的或档案不再必要时， 我们确保将其完全删除或匿名化。 </span><span data-v-ad817de0=""> 如果您确认不再使用我们的产品和服务，并按照要求主动注销了您的账户，所有信息将被完全删除。 </span></div>
                    <div data-v-ad817de0="" class="ml-6 mr-2 text-body-1 mb-4" style="text-indent: 2em;"> 我们使用符合业界标准的安全防护措施保护您提供的个人信息，并加密其中的关键数据， 防止其遭到未经授权访问、公开披露、使用、修改、损坏或丢失。我们会采取一切合理可行的措施，保护您的个人信息。 我们会使用加密技术确保数据的保密性；我们会使用受信赖的保护机制防止数据遭到恶意攻击。 </div>
                    <div data-v-ad817de0="" class="ml-6 mr-2 text-body-1 mb-4" style="text-indent: 2em;"> 值得一提的是，为了加强对隐私数据的保护，我们在收集时就已对其进行了脱敏处理， 即使在我们自己的数据库中，也不会储存具有关联性的、明文的隐私数据。 </div>
                    <div data-v-ad817de0="" class="ml-6 mr-2  text-h6 mb-4"> 五、我们如何共享、转让、公开披露您的个人信息 </div>
                    <div data-v-ad817de0="" class="ml-6 mr-2 text-body-1 mb-4" style="text-indent: 2em;"> 在管理我们的日常业务活动所需要时，为追求合法利益以更好地服务客户， 我们将合规且恰当的使用您的个人信息。出于对业务和各个方面的综合考虑， 我们将与第三方合作伙伴分享这些数据，这些数据将同样符合他们的隐私政策，不会被随意处置。 </div>
                    <div data-v-ad817de0="" class="ml-6 mr-2 text-body-1 mb-4" style="text-indent: 2em;"> 我们可能会根据法律法规规定，或按政府主管部门的强制性要求，对外共享您的个人信息。 在符合法律法规的前提下，当我们收到上述披露信息的请求时，我们会要求必须出具与之相应的法律文件，如传票或调查函。 我们坚信，对于要求我们提供的信息，应该在法律允许的范围内尽可能保持透明。 </div>
                    <div data-v-ad817de0="" class="ml-6 mr-2 text-body-1 mb-4" style="text-indent: 2em;"> 在以下情形中，共享、转让、公开披露您的个人信息无需事先征得您的授权同意： <div data-v-ad817de0="" class="mt-2">1、与国家安全、国防安全直接相关的；</div>
                        <div data-v-ad817de0="">2、与犯罪侦查、起诉、审判和判决执行等直接相关的；</div>
                        <div data-v-ad817de0=""> 3、出于维护您或其他个人的生命、财产等重大合法权益但又很难得到本人同意的； </div>
                        <div data-v-ad817de0="">4、您自行向社会公众公开的个人信息；</div>
                        <div data-v-ad817de0=""> 5、从合法公开披露的信息中收集个人信息的，如合法的新闻报道、政府信息公开等渠道。 </div>
                        <div data-v-ad817de0="">6、根据个人信息主体要求签订和履行合同所必需的；</div>
                        <div data-v-ad817de0=""> 7、用于维护所提供的产品或服务的安全稳定运行所必需的，例如发现、处置产品或服务的故障； </div>
                        <div data-v-ad817de0="">8、法律法规规定的其他情形。</div>
                    </div>
                    <div data-v-ad817de0="" class="ml-6 mr-2  text-h6 mb-4"> 六、我们如何使用 Cookie 和其他追踪技术 </div>
                    <div data-v-ad817de0="" class="ml-6 mr-2 text-body-1 mb-4" style="text-indent: 2em;"> 为确保产品正常运转，我们会在您的计算机或移动设备上存储名为 Cookie 的小数据文件。 Cookie通常包含标识符、产品名称以及一些号码和字符。 借助于 Cookie，我们能够存储您的偏好或商品等数据，并用以判断注册用户是否已经登录， 提升服务和产品质量及优化用户体验。 </div>
                    <div data-v-ad817de0="" class="ml-6 mr-2 text-body-1 mb-4" style="text-indent: 2em;"> 我们出于不同的目的使用各种Cookie，包括：严格必要型Cookie、性能Cookie、营销Cookie和功能Cookie。 某些Cookie可能由外部第三方提供，以向我们的产品提供其它功能。 我们不会将 Cookie 用于本政策所述目的之外的任何用途。您可根据自己的偏好管理或删除 Cookie。 您可以清除计算机上或手机中保存的所有 Cookie，大部分网络浏览器都设有阻止或禁用 Cookie 的功能， 您可对浏览器进行配置。阻止或禁用 Cookie 功能后，可能影响您使用或不能充分使用我们的产品和服务。 </div>

                    <div data-v-ad817de0="" class="ml-6 mr-2  text-h6"> 七、我们使用的第三方SDK </div>
                    <div data-v-ad817de0="" class="ml-6 mr-2 text-body-1" style="text-indent: 2em;"> 1、 友盟SDK</div>
                    <div data-v-ad817de0="" class="ml-6 mr-2 text-body-1" style="text-indent: 4em;"> 服务类型：统计分析</div>
                    <div data-v-ad817de0="" class="ml-6 mr-2 text-body-1" style="text-indent: 4em;"> 收集个人信息类型：设备信息（IMEI/MAC/Android ID/IDFA/OpenUDID/GUID/SIM卡IMSI/地理位置等）</div>
                    <div data-v-ad817de0="" class="ml-6 mr-2 text-body-1 mb-4" style="text-indent: 4em;"> 隐私权政策链接：https://www.umeng.com/page/policy</div>
                    <div data-v-ad817de0="" class="ml-6 mr-2 text-body-1" style="text-indent: 2em;"> 2、 百度移动广告SDK</div>
                    <div data-v-ad817de0="" class="ml-6 mr-2 text-body-1" style="text-indent: 4em;"> 服务类型：投放广告</div>
                    <div data-v-ad817de0="" class="ml-6 mr-2 text-body-1" style="text-indent: 4em;"> 收集个人信息类型：设备信息（IMEI/MAC/Android ID/IDFA/OpenUDID/GUID/SIM卡IMSI/地理位置等）</div>
                    <div data-v-ad817de0="" class="ml-6 mr-2 text-body-1 mb-4" style="text-indent: 4em;"> 隐私权政策链接：http://privacy.baidu.com/policy</div>
                    <div data-v-ad817de0="" class="ml-6 mr-2 text-body-1" style="text-indent: 2em;"> 3、 Google material design SDK</div>
                    <div data-v-ad817de0="" class="ml-6 mr-2 text-body-1" style="text-indent: 4em;"> 服务类型：提供material design控件</div>
                    <div data-v-ad817de0="" class="ml-6 mr-2 text-body-1" style="text-indent: 4em;"> 收集个人信息类型：无</div>
                    <div data-v-ad817de0="" class="ml-6 mr-2 text-body-1 mb-4" style="text-indent: 4em;"> 隐私权政策链接：https://policies.google.com/privacy</div> """.trimIndent()
                )


                // Matches the upper divider, separating the scrolling body from the buttons.
                HorizontalDivider(
                    modifier = Modifier.padding(
                        horizontal = 0.dp,
                        vertical = 6.dp
                    )
                )

                // Arrangement.End pushes both buttons to the right edge. The row's weight of 1
                // gives it a fixed share of height even when the body is long, so the buttons are
                // never scrolled away.
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top
                ) {
                    // Exit triggers the same callback as a dismiss request, so declining and
                    // closing the dialog are indistinguishable to the caller.
                    TextButton(onClick = onDisagree) {
                        Text("退出")
                    }
                    // Placed last, so with End arrangement the agree button sits at the far right.
                    TextButton(onClick = onAgree) {
                        Text("同意")
                    }
                }
            }
        }
    }
}

/**
 * Renders an HTML string as styled text by hosting a TextView inside Compose. The caller's
 * modifier is passed straight to the AndroidView, so sizing and scrolling are controlled from
 * outside.
 */
@Composable
fun HtmlText(html: String, modifier: Modifier = Modifier) {
    // The factory runs once per view instance. The update block runs after it and again on later
    // recompositions, so the text follows changes to html while the colour chosen here stays as it
    // was at creation. In update, FROM_HTML_MODE_COMPACT separates block elements such as div and
    // p with a single line break rather than a blank line.
    AndroidView(modifier = modifier, factory = { context ->
        TextView(context).apply {
            // Masking uiMode isolates the night bits. Only UI_MODE_NIGHT_YES counts as dark, so
            // both "not night" and "undefined" fall through to dark text.
            val isDarkMode = (resources.configuration.uiMode and UI_MODE_NIGHT_MASK) == UI_MODE_NIGHT_YES
            // Writes the detected flag at error level each time a TextView is created.
            Log.e("isDark", isDarkMode.toString())
            if (isDarkMode) {
                // The colour is ARGB: an alpha byte of AA (170 of 255, about 67% opaque) over
                // white, for dark backgrounds. The literal exceeds Int.MAX_VALUE, so Kotlin types
                // it as Long, and toInt keeps the same 32 bits as the signed Int that setTextColor
                // expects.
                setTextColor(0xAAFFFFFF.toInt())
            } else {
                // Uses the same 67% alpha over black for light backgrounds, again narrowed from
                // Long to the Int colour format.
                setTextColor(0xAA000000.toInt())
            }
        }
    }, update = {
        it.text = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_COMPACT)
    })
}

/**
 * Renders the dialog with no-op callbacks so it can be inspected without a real caller.
 */
@LightDarkPreview
@Composable
fun PrivacyDialogPreview() {
    // Wraps the dialog in the app theme so that MaterialTheme.typography inside it resolves to the
    // app's values rather than the defaults.
    PCRemoteAndroidTheme {
        // Empty callbacks mean button presses and dismiss requests do nothing in the preview, and
        // the dialog stays visible.
        PrivacyDialog(
            onDisagree = {},
            onAgree = {}
        )
    }
}
