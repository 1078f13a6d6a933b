package com.zenrimex.core.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.zenrimex.core.MoApplication
import com.zenrimex.core.R

/**
 * The premium sheet: the highlights, the premium-versus-free comparison of
 * [PremiumComparisonFeature.catalog], a subscribe button (the ads manager's purchase page) and
 * "maybe later", which calls [onClose].
 */
@Composable
fun PremiumFeatureView(onClose: () -> Unit) {
    val context = LocalContext.current
    val features = remember { PremiumComparisonFeature.catalog }
    LazyColumn(
        modifier = Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Icon(
                    painter = painterResource(R.drawable.baseline_workspace_premium_24),
                    contentDescription = null,
                    modifier = Modifier.size(40.dp),
                    tint = MaterialTheme.colorScheme.tertiary
                )
                Text(
                    text = stringResource(R.string.premium_headline),
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center
                )
                Text(
                    text = stringResource(R.string.premium_description),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center
                )
            }
        }
        item {
            Text(
                text = stringResource(R.string.premium_what_you_get),
                style = MaterialTheme.typography.titleMedium
            )
            Spacer(Modifier.height(8.dp))
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(
                    count = features.size,
                    key = PremiumFeatureKeyLambda({ it.index }, features),
                    contentType = PremiumFeatureContentTypeLambda(PremiumFeatureNullContentType, features)
                ) { index ->
                    PremiumFeatureItem(this, index, features)
                }
            }
        }
        item {
            Row(modifier = Modifier.fillMaxWidth()) {
                Text(
                    text = stringResource(R.string.premium_vs_free),
                    modifier = Modifier.weight(2f),
                    style = MaterialTheme.typography.titleMedium
                )
                Text(
                    text = stringResource(R.string.premium_label),
                    modifier = Modifier.weight(1f),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.labelLarge
                )
                Text(
                    text = stringResource(R.string.premium_free_label),
                    modifier = Modifier.weight(1f),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.labelLarge
                )
            }
        }
        features.forEach { feature ->
            item(key = "row" + feature.index) {
                PremiumComparisonRow(feature)
            }
        }
        item {
            HorizontalDivider()
            Spacer(Modifier.height(12.dp))
            Button(
                onClick = {
                    playDefaultClickSound(context)
                    MoApplication.adsManager?.showIAPPage(context)
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(text = stringResource(R.string.premium_subscribe_now))
            }
            Text(
                text = stringResource(R.string.premium_subscribe_subtitle),
                modifier = Modifier.fillMaxWidth(),
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.Center
            )
            TextButton(onClick = onClose, modifier = Modifier.fillMaxWidth()) {
                Text(text = stringResource(R.string.premium_maybe_later))
            }
        }
    }
}

@Composable
private fun PremiumComparisonRow(feature: PremiumComparisonFeature) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(2f)) {
            Text(text = stringResource(feature.titleRes), style = MaterialTheme.typography.bodyLarge)
            feature.subtitleRes?.let {
                Text(
                    text = stringResource(it),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
        PremiumComparisonValue(feature.premium, Modifier.weight(1f))
        PremiumComparisonValue(feature.free, Modifier.weight(1f))
    }
}

@Composable
private fun PremiumComparisonValue(value: PremiumComparisonFeature.Value, modifier: Modifier) {
    Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        when (val content = value.content) {
            is PremiumComparisonFeature.Value.Content.Symbol ->
                Icon(imageVector = content.icon, contentDescription = null, tint = value.tint)

            is PremiumComparisonFeature.Value.Content.TextRes ->
                Text(
                    text = stringResource(content.textRes),
                    color = value.tint,
                    style = MaterialTheme.typography.labelLarge,
                    textAlign = TextAlign.Center
                )
        }
        value.detailRes?.let {
            Text(
                text = stringResource(it),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center
            )
        }
    }
}

/**
 * A highlighted premium benefit: its symbol with a title and a subtitle.
 */
@Composable
fun HighlightChip(symbol: ImageVector, title: String, subtitle: String) {
    Surface(
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.tertiary.copy(alpha = 0.12f)
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(imageVector = symbol, contentDescription = null, tint = MaterialTheme.colorScheme.tertiary)
            Spacer(Modifier.width(8.dp))
            Column {
                Text(text = title, style = MaterialTheme.typography.labelLarge)
                Text(
                    text = subtitle,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}
