package com.bellaria.ockds.ui.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.bellaria.ockds.MainActivityLambda0
import com.bellaria.ockds.data.model.KdsOrder

/** KdsMainScreen 的 topBar slot lambda：置中標題列，背景為 colorScheme.background */
@OptIn(ExperimentalMaterial3Api::class)
@Suppress("UNCHECKED_CAST")
class KdsMainScreenTopBarLambda(
    private val titleState: MutableState<String>,
    private val titleValue: State<String>,
    private val items: List<KdsOrder>,
    private val model: KdsViewModel,
    private val selectedState: MutableState<Int?>
) : Function2<Composer, Int, Unit> {
    /**
     * The body runs at each composition, so the title, actions and background color reflect the
     * captured states and the current theme at that time, not at construction.
     */
    private val content: @Composable () -> Unit = {
        CenterAlignedTopAppBar(
            title = MainActivityLambda0(1, this.titleState, this.titleValue) as @Composable () -> Unit,
            actions = KdsMainScreenLambda12(
                this.items, this.model, this.selectedState, this.titleValue
            ) as @Composable RowScope.() -> Unit,
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = MaterialTheme.colorScheme.background
            )
        )
    }

    /**
     * p1 and p2 go to content unchanged; the cast only holds while content takes exactly a
     * Composer and an Int.
     */
    override fun invoke(p1: Composer, p2: Int) {
        // content 經 Compose 編譯後即為 (Composer, Int) 形式的函式
        (content as (Composer, Int) -> Unit)(p1, p2)
    }
}
